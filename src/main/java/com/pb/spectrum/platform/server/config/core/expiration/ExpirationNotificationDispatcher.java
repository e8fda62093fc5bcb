/*
 * Turns the results of an expiration check into a notice. checkExpiration sorts licence and
 * runtime entries into two lists of what is due and wraps them in ExpirationRecords.
 * sendNotification renders those records as indented text and fills the definition's templates
 * through the notification manager. The notification manager must be set before sendNotification
 * is called.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.expiration.impl.ExpirationRecords;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Decides what an expiration check has found due and mails the notice. Nothing is due while
 * notices are disabled. Licence modules are due within the global warning period; a data entry
 * follows the expiration settings of the resource of its name (the global ones when it has none).
 */
public class ExpirationNotificationDispatcher {
    private NotificationConfigurationManager notificationConfigurationManager;

    public void setNotificationConfigurationManager(NotificationConfigurationManager notificationConfigurationManager) {
        this.notificationConfigurationManager = notificationConfigurationManager;
    }

    /**
     * With notices disabled both lists stay empty; records are still returned, just with nothing
     * due.
     */
    public ExpirationRecords checkExpiration(ExpirationNotificationDefinition definition, Collection<ExpirationInfo> licenseInfos,
            Collection<ExpirationInfo> runtimeInfos, Collection<ExpirationConfiguration> configurations) {
        List<ExpirationInfo> license = new ArrayList<>();
        List<ExpirationInfo> runtime = new ArrayList<>();
        if (definition.isEnabled()) {
            licenseInfos.forEach(info -> addIfDue(license, info, definition.getDaysToExpire()));
            for (ExpirationInfo info : runtimeInfos) {
                // The first configuration whose id name equals the entry's name wins; a later one
                // with the same name is ignored.
                ExpirationConfiguration configuration = configurations.stream()
                        .filter(c -> c.getId().getName().equals(info.getName())).findFirst().orElse(null);
                // When no configuration matches, the global warning period applies. When one
                // matches but has notifications turned off, the entry is left out of the notice
                // altogether.
                if (configuration == null) {
                    addIfDue(runtime, info, definition.getDaysToExpire());
                } else if (configuration.getSendNotification()) {
                    addIfDue(runtime, info, configuration.getWarningPeriod());
                }
            }
        }
        return new ExpirationRecords(license, runtime);
    }

    /**
     * Runs the entry's own check against the period, then keeps only what removeOkay returns; a
     * null result leaves the entry out.
     */
    private static void addIfDue(List<ExpirationInfo> due, ExpirationInfo info, int daysToExpire) {
        info.check(daysToExpire);
        ExpirationInfo pending = info.removeOkay();
        if (pending != null) {
            due.add(pending);
        }
    }

    /**
     * Fills ${Host}, ${Date} and ${ExpirationNoticeInfo} in the templates and sends the notice to the
     * destinations.
     */
    public void sendNotification(ExpirationNotificationDefinition definition, Date date, ExpirationRecords records)
            throws ExpirationConfigurationException {
        StringBuilder info = new StringBuilder();
        // Licence records are listed before runtime records, and each child is indented two more
        // spaces than its parent.
        records.getLicenseRecords().forEach(r -> describe(info, r, ""));
        records.getRuntimeRecords().forEach(r -> describe(info, r, ""));
        // The host is the loopback address's host name, not a network name of the machine.
        Map<String, String> parameters = Map.of("Host", InetAddress.getLoopbackAddress().getHostName(),
                "Date", date.toString(), "ExpirationNoticeInfo", info.toString().trim());
        try {
            notificationConfigurationManager.send(notificationConfigurationManager.previewNotification(
                    definition.getSubjectTemplate(), definition.getMessageTemplate(), definition.getDestinations(), parameters));
        } catch (NotificationConfigurationException e) {
            throw new ExpirationConfigurationException(e);
        }
    }

    private static void describe(StringBuilder text, ExpirationInfo info, String indent) {
        text.append(indent).append(info.getName());
        // An entry without a date is printed by name only, for example a module heading the dated
        // lines of its children.
        if (info.getDate() != null) {
            text.append(": ").append(info.getStatus()).append(" on ").append(info.getDate());
        }
        text.append('\n');
        for (ExpirationInfo child : info.getExpirationInfo()) {
            describe(text, child, indent + "  ");
        }
    }
}
