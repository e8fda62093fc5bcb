/*
 * Exercises the notification configuration manager and its queue message handler against an
 * in-process GreenMail SMTP server. The first test repoints stored transport 1 at the GreenMail
 * port and sends both a direct notification and queued messages. It checks what arrived, then
 * restores the saved transport in a finally block so later tests using the shared server context
 * still see the original. The other tests cover placeholder filling in previews and the exceptions
 * raised for a missing name, an unknown id, a refused connection and a malformed address.
 */
package com.pb.spectrum.platform.server.config.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.notification.impl.NotificationMessageHandler;
import com.pb.spectrum.platform.server.config.core.notification.impl.SmtpTransport;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class NotificationConfigurationManagerTest {
    @RegisterExtension
    static final GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    /**
     * Both beans come from the shared server context, so a transport saved here is visible to
     * other tests until it is put back.
     */
    private final NotificationConfigurationManager notifications = ServerContext.bean("notificationConfigurationManager", NotificationConfigurationManager.class);
    private final NotificationMessageHandler handler = ServerContext.bean("notificationMessageHandler", NotificationMessageHandler.class);

    /**
     * Builds an SMTP transport on localhost with a fixed sender. The name may be null, which one
     * test uses to trigger the name check.
     */
    private static SmtpTransport transport(String id, String name, int port) {
        SmtpTransport transport = new SmtpTransport();
        transport.setId(id);
        transport.setName(name);
        transport.setHost("localhost");
        transport.setPort(port);
        transport.setFrom("platform@localhost");
        return transport;
    }

    @Test
    void savedSmtpTransportSendsNotificationsAndQueuedMessages() throws Exception {
        // Kept so the finally block can restore it; its name is expected to be SMTP before
        // anything is changed.
        SmtpTransport stored = (SmtpTransport) notifications.getTransport("1");
        assertEquals("SMTP", stored.getName());
        try {
            notifications.saveTransport(transport("1", "SMTP", mail.getSmtp().getPort()));
            assertEquals(mail.getSmtp().getPort(), ((SmtpTransport) notifications.getTransport("1")).getPort());

            // Two destinations give two received copies of this one notification, which with the
            // queued message below makes the three messages awaited later.
            assertTrue(notifications.send(new Notification("Run done", "All rows loaded", List.of("a@example.test", "b@example.test"))));
            handler.handleMessage(new NotificationMessage("Queued", "From the queue", List.of("c@example.test")));
            // A null queue message must be accepted without throwing.
            handler.handleMessage(null);

            assertTrue(mail.waitForIncomingEmail(5000, 3));
            MimeMessage[] received = mail.getReceivedMessages();
            // Arrival order follows sending order: both copies of the direct notification first,
            // then the queued one.
            assertEquals(List.of("Run done", "Run done", "Queued"), List.of(received[0].getSubject(), received[1].getSubject(), received[2].getSubject()));
            assertEquals("All rows loaded", GreenMailUtil.getBody(received[0]).trim());
            assertEquals("c@example.test", received[2].getAllRecipients()[0].toString());
        } finally {
            notifications.saveTransport(stored);
        }
    }

    @Test
    void previewFillsPlaceholders() throws Exception {
        // Keys present in the map are replaced, while ${unknown} has no entry and is left exactly
        // as written, as the message assertion shows.
        Notification preview = notifications.previewNotification("Flow ${processFlowName}: ${status}", "Run by ${username}, ${unknown}",
                List.of("ops@example.test"), Map.of("processFlowName", "orders", "status", "FAILED", "username", "admin"));
        assertEquals("Flow orders: FAILED", preview.getSubject());
        assertEquals("Run by admin, ${unknown}", preview.getMessage());
        assertEquals(List.of("ops@example.test"), preview.getDestinations());
    }

    @Test
    void unnamedAndUnknownTransportsAndRefusedConnectionsAreReported() throws Exception {
        assertEquals("Transport name cannot be null",
                assertThrows(NotificationConfigurationException.class, () -> notifications.saveTransport(transport("1", null, 25))).getMessage());
        assertEquals("Transport 2 not found",
                assertThrows(NotificationConfigurationException.class, () -> notifications.getTransport("2")).getMessage());

        // Binding port 0 and closing the socket at once yields a free local port with no listener,
        // so the SMTP connection attempt is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Notification notification = new Notification("s", "m", List.of("a@example.test"));
        // The transport passed here is used for this single send only; the check at the end shows
        // stored transport 1 is unchanged.
        assertTrue(assertThrows(NotificationConfigurationException.class,
                () -> notifications.send(notification, transport("9", "down", closedPort))).getMessage().startsWith("Connection refused"));
        // The expected text comes from the mail library's own parse error, so the manager must
        // pass that message through as it is.
        String badAddress = assertThrows(AddressException.class, () -> new InternetAddress("a@@example.test")).getMessage();
        assertEquals(badAddress, assertThrows(NotificationConfigurationException.class, () -> notifications.send(
                new Notification("s", "m", List.of("a@@example.test")), transport("9", "up", mail.getSmtp().getPort()))).getMessage());
        // Neither the rejected save nor the one-off transports above replaced the stored
        // transport.
        assertEquals("SMTP", notifications.getTransport("1").getName());
    }
}
