/*
 * Turns incoming NotificationMessage objects into Notifications (subject, message, destinations)
 * and sends each one through the manager's default transport with send(Notification). Send
 * failures are logged here rather than rethrown, so the caller does not see them.
 */
package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationMessageHandler {

  private static final Log log = LogFactory.getLog(NotificationMessageHandler.class);

  private NotificationConfigurationManager notificationConfigurationManager;

  public void setNotificationConfigurationManager(NotificationConfigurationManager notificationConfigurationManager) {
    this.notificationConfigurationManager = notificationConfigurationManager;
  }

  public void handleMessage(NotificationMessage notificationMessage) {
    // A null message is ignored without any logging.
    if (notificationMessage != null) {
      try {
        Notification notification = new Notification(notificationMessage.getSubject(), notificationMessage.getMessage(), notificationMessage.getDestinations());
        notificationConfigurationManager.send(notification);
      } catch (NotificationConfigurationException e) {
        if (log.isDebugEnabled()) {
          // The whole message object is logged at debug level, while the error line carries the
          // exception and its stack.
          log.debug(notificationMessage);
        }
        log.error("Error sending NotificationMessage", e);
      }
    }
  }

}
