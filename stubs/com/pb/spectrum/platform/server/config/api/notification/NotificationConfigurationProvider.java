// Stand-in for the host's notification API: sends a notification over the stored transport.
package com.pb.spectrum.platform.server.config.api.notification;

public interface NotificationConfigurationProvider {
    boolean send(Notification notification) throws NotificationConfigurationException;
}
