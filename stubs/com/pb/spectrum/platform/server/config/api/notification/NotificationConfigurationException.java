// Stand-in for the host's notification configuration failure.
package com.pb.spectrum.platform.server.config.api.notification;

public class NotificationConfigurationException extends Exception {
    public NotificationConfigurationException(String message) {
        super(message);
    }
}
