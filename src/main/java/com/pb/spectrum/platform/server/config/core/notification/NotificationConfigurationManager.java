package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationProvider;

import java.util.List;
import java.util.Map;

/**
 * Notification settings as seen by the server; transports are stored in a cache and guarded by
 * ACLs of the type below.
 */
public interface NotificationConfigurationManager extends NotificationConfigurationProvider {

  /**
   * ACL type name used both when registering with the ACL manager and in the permission checks on
   * transports.
   */
  String NOTIFICATION_TRANSPORT_ACL_TYPE = "Platform.Notification Transport";

  /**
   * Get the {@link Transport} for a transport id.
   *
   * @param transportId
   * @return the transport for the supplied transport id
   * @throws NotificationConfigurationException if the transport is not found
   */
  Transport getTransport(String transportId) throws NotificationConfigurationException;

  /**
   * Save the supplied {@link Transport}.
   *
   * @param transport
   * @throws NotificationConfigurationException
   */
  void saveTransport(Transport transport) throws NotificationConfigurationException;

  /**
   * Send a {@link com.pb.spectrum.platform.server.config.api.notification.Notification} using the
   * supplied Transport.
   *
   * @param notification
   * @throws NotificationConfigurationException
   */
  void send(Notification notification, Transport transport) throws NotificationConfigurationException;


  /**
   * Convenience method to generate a Notification to preview.
   * @param subject
   * @param message
   * @param destinations
   * @param parameters
   * @return the generated notification
   * @throws NotificationConfigurationException
   */
  Notification previewNotification(String subject, String message, List<String> destinations, Map parameters) throws NotificationConfigurationException;
}
