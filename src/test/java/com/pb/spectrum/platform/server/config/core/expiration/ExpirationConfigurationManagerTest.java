/*
 * Exercises the expiration manager in four areas: global settings and their defaults, per-resource
 * settings, previews of what falls due within a window, and notice mails sent over SMTP to a
 * GreenMail server. Each test registers a product resource through the resource manager with an
 * expiration date a given number of days ahead. The managers are shared ServerContext beans, so
 * each test logs in as admin first and restores the global settings afterwards. The licence
 * manager and the SMTP transport are swapped out inside try blocks and put back in finally blocks.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.component.ExpirationInfo;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.expiration.impl.ExpirationConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.impl.SmtpTransport;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationManagerImpl;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.security.core.context.SecurityContextHolder;

class ExpirationConfigurationManagerTest {
    /**
     * dynamicPort lets GreenMail choose a free port; the real port is read back when the transport
     * is configured.
     */
    @RegisterExtension
    static final GreenMailExtension mail = new GreenMailExtension(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    private final ExpirationConfigurationManagerImpl expiration = ServerContext.bean("expirationConfigurationManager", ExpirationConfigurationManagerImpl.class);
    private final ProductResourceConfigurationManagerImpl resources = ServerContext.bean("productResourceConfigurationManager", ProductResourceConfigurationManagerImpl.class);
    /**
     * Fresh product and resource names per test keep registrations from earlier tests or runs from
     * matching.
     */
    private final String product = "P" + UUID.randomUUID();
    private final String name = "res" + UUID.randomUUID();

    @BeforeEach
    void logIn() {
        login("admin");
    }

    @AfterEach
    void restore() throws Exception {
        // Puts back the state later tests expect: notices off, the 30-day window, and no
        // destinations.
        expiration.setEnabled(false);
        expiration.setDaysToExpire(30);
        expiration.setDestinationsString(null);
        SecurityContextHolder.clearContext();
    }

    /**
     * Registers module "db" for the product, creates a resource in it, and reports that creation
     * succeeded on node n1 with an expiration date days ahead. The 24L keeps the arithmetic in
     * long: for 100 days the result is 8,640,000,000 ms, more than an int can hold.
     */
    private ProductResourceIdentifier resourceDueIn(int days) throws Exception {
        resources.register(new ProductResourceModule("db", "DB " + product, false, 0, 0, 0, null, null, null, 30, new ProductResourceProduct(product, "P")));
        resources.create(new ProductResourceConfiguration(product, null, "db", null, name, Map.of(), 1, false, 0, 0, null, null, null, 30));
        ProductResourceIdentifier id = new ProductResourceIdentifier(product, "db", name);
        resources.resourceCreationSuccess(id, new ProductResourceArtifacts(null,
                new ExpirationInfo(name, new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000)), List.of()), "n1");
        return id;
    }

    private static ExpirationConfiguration configuration(ProductResourceIdentifier id, boolean send, int days) {
        ExpirationConfiguration configuration = new ExpirationConfiguration();
        configuration.setId(id);
        configuration.setSendNotification(send);
        configuration.setWarningPeriod(days);
        return configuration;
    }

    private static List<String> names(ExpirationInfo info) {
        // Lists the names of the direct children of an expiration tree node.
        return Arrays.stream(info.getExpirationInfo()).map(ExpirationInfo::getName).toList();
    }

    private static ExpirationInfo child(ExpirationInfo info, String name) {
        // Throws when no child has the name, so a missing branch fails the test.
        return Arrays.stream(info.getExpirationInfo()).filter(i -> i.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void globalSettingsDefaultsAndPerResourceSettingsFollowTheirRules() throws Exception {
        // Zero is not kept; the getter then reports the 30-day default.
        expiration.setDaysToExpire(0);
        assertEquals(30, expiration.getDaysToExpire());
        // Destinations are stored as one string, each address followed by ';', trailing one
        // included, and are split back into the same list.
        expiration.setDestinations(List.of("a@example.test", "b@example.test"));
        assertEquals("a@example.test;b@example.test;", expiration.getDestinationsString());
        assertEquals(List.of("a@example.test", "b@example.test"), expiration.getDestinations());
        // A blank message template, or an empty subject template, falls back to the built-in
        // default.
        expiration.setMessageTemplate("  ");
        assertTrue(expiration.getMessageTemplate().contains("${ExpirationNoticeInfo}"));
        expiration.setSubjectTemplate("");
        assertTrue(expiration.getSubjectTemplate().endsWith("Expiration Notice"));

        ProductResourceIdentifier unknown = new ProductResourceIdentifier(product, "db", "unknown");
        // A resource with no stored settings reads as notices off with a 30-day warning period.
        assertEquals(List.of(false, 30), List.of(expiration.getExpirationConfiguration(unknown).getSendNotification(),
                expiration.getExpirationConfiguration(unknown).getWarningPeriod()));
        ProductResourceIdentifier id = resourceDueIn(100);
        ProductResourceIdentifier own = new ProductResourceIdentifier(product, "db", "own");
        // This resource is stored as (false, 30) and the unregistered "own" as (true, 60). Once
        // notices are enabled globally with 45 days, the first reads back as (true, 45) while
        // "own" keeps 60.
        expiration.setExpirationConfiguration(configuration(id, false, 30));
        expiration.setExpirationConfiguration(configuration(own, true, 60));
        expiration.setDaysToExpire(45);
        expiration.setEnabled(true);
        assertEquals(List.of(true, 45), List.of(expiration.getExpirationConfiguration(id).getSendNotification(),
                expiration.getExpirationConfiguration(id).getWarningPeriod()));
        assertEquals(60, expiration.getExpirationConfiguration(own).getWarningPeriod());
        // Both stored settings are listed, including the one for "own", which has no resource
        // behind it.
        assertEquals(2, expiration.listExpirationConfigurations(product, "db").size());

        // Deleting the resource also drops its expiration settings from the list, while the
        // settings for "own" remain.
        resources.delete(product, "db", name);
        assertEquals(List.of(own), expiration.listExpirationConfigurations(product, "db").stream().map(ExpirationConfiguration::getId).toList());
    }

    @Test
    void previewsShowWhatIsDueAndAnUnreadableLicenceGivesNoModules() throws Exception {
        resourceDueIn(10);
        // A 30-day preview holds the resource, due in 10 days, under "Data" as Pending; the 5-day
        // preview below leaves it out.
        ExpirationInfo data = child(expiration.previewExpirations(30), "Data");
        assertTrue(names(data).contains(name));
        assertEquals(ExpirationInfo.Status.Pending, child(data, name).getStatus());
        assertFalse(names(child(expiration.previewExpirations(5), "Data")).contains(name));
        assertEquals(List.of(), names(child(expiration.previewModuleExpirations(), "Modules")));

        LicenseConfigurationManager licences = ServerContext.bean("licenseConfigurationManager", LicenseConfigurationManager.class);
        try {
            // Every call on this proxy throws LicenseConfigurationException. The preview must
            // still return, with an empty Modules branch, instead of failing. The shared bean is
            // put back in finally.
            expiration.setLicenseConfigurationManager((LicenseConfigurationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {LicenseConfigurationManager.class}, (p, m, a) -> {
                        throw new LicenseConfigurationException("unreadable");
                    }));
            assertEquals(List.of(), names(child(expiration.previewDataAndModules(), "Modules")));
        } finally {
            expiration.setLicenseConfigurationManager(licences);
        }
    }

    @Test
    void aCheckMailsWhatIsDueToTheDestinationsOnlyWhenEnabled() throws Exception {
        NotificationConfigurationManager notifications = ServerContext.bean("notificationConfigurationManager", NotificationConfigurationManager.class);
        // Kept so the shared transport "1" can be restored after the test points it at GreenMail.
        SmtpTransport stored = (SmtpTransport) notifications.getTransport("1");
        SmtpTransport transport = new SmtpTransport();
        transport.setId("1");
        transport.setName("SMTP");
        transport.setHost("localhost");
        transport.setPort(mail.getSmtp().getPort());
        transport.setFrom("platform@localhost");
        ProductResourceIdentifier id = resourceDueIn(10);
        try {
            notifications.saveTransport(transport);
            expiration.setDestinations(List.of("ops@example.test"));
            // Notices are still disabled, so a check sends nothing even though the resource is due
            // and a destination is set.
            expiration.checkExpiration();
            assertEquals(0, mail.getReceivedMessages().length);

            expiration.setEnabled(true);
            // The 5-day window does not reach a resource due in 10 days. The exactly-one count
            // below shows that this system check mailed nothing about it, while the 30-day check
            // that follows did.
            expiration.setExpirationConfiguration(configuration(id, true, 5));
            expiration.checkExpirationAsSystem();
            expiration.setExpirationConfiguration(configuration(id, true, 30));
            expiration.checkExpiration();
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage[] received = mail.getReceivedMessages();
            assertTrue(Arrays.stream(received).map(GreenMailUtil::getBody).filter(b -> b.contains(name)).count() == 1);
            MimeMessage notice = Arrays.stream(received).filter(m -> GreenMailUtil.getBody(m).contains(name)).findFirst().orElseThrow();
            assertTrue(notice.getSubject().endsWith("Expiration Notice"));
            assertEquals("ops@example.test", notice.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(notice);
            // The body must carry the host in parentheses and no unresolved "${" placeholder.
            assertTrue(body.contains("(localhost)") && !body.contains("${"), body);
        } finally {
            notifications.saveTransport(stored);
        }
    }
}
