/*
 * Stores notification transports in an entity cache, sends notifications through them and writes
 * success or failure lines to a separate audit log. send(Notification) looks up the transport
 * under a fixed id and delegates to send(Notification, Transport), which turns any exception from
 * the transport into a NotificationConfigurationException. getTransport and saveTransport are
 * guarded by Spring Security permission checks on the transport name, against the ACL type that
 * start registers. previewNotification only builds a notification through the factory and does not
 * send it.
 */
package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.Transport;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

public class NotificationConfigurationManagerImpl implements NotificationConfigurationManager {

  public static final Log log = LogFactory.getLog(NotificationConfigurationManagerImpl.class);
  private static final Log auditLog = LogFactory.getLog("audit.notification");

  private static final String OBJECT_TYPE = "Notification";
  // There is a single Transport, this is its ID.
  private static final String DEFAULT_TRANSPORT_ID = "1";

  private EntityCache<String, Transport> entityCache;
  private AclConfigurationManager aclConfigurationManager;

  private NotificationFactory notificationFactory;

  public void setEntityCache(EntityCache<String, Transport> entityCache) {
    this.entityCache = entityCache;
  }

  public void setAclConfigurationManager(AclConfigurationManager mgr) {
    aclConfigurationManager = mgr;
  }

  public void setNotificationFactory(NotificationFactory notificationFactory) {
    this.notificationFactory = notificationFactory;
  }

  @SystemMethod
  public void start() throws Exception {
    // Registers the ACL type that the hasPermission expressions on getTransport and saveTransport
    // refer to.
    aclConfigurationManager.registerType(NOTIFICATION_TRANSPORT_ACL_TYPE,
                                         3,
                                         true);
    log.info("Started");
  }

  public void stop() {
    log.info("Stopped");
  }

  @Override
  public Notification previewNotification(String subject, String message, List<String> destinations, Map parameters) throws NotificationConfigurationException {
    return notificationFactory.createNotification(subject, message, destinations, parameters);
  }

  @Override
  @Audit(module = "Platform", level = AuditLogger.Level.INFO,
        event = "Execute", exceptionConvertsToError = true, objectId = "Email Sent", objectType = OBJECT_TYPE)
  public boolean send(Notification notification) throws NotificationConfigurationException {
    if(notification == null) { throw new IllegalArgumentException("notification cannot be null"); }
    // If no transport has been saved under this id, the lookup yields null and the delegated call
    // throws IllegalArgumentException instead of NotificationConfigurationException.
    Transport transport = entityCache.get(DEFAULT_TRANSPORT_ID);
    send(notification, transport);
    // Returns true whenever it returns at all; failures surface only as exceptions.
    return true;
  }

  @Override
  @Audit(module = "Platform", level = AuditLogger.Level.INFO,
        event="Execute", exceptionConvertsToError = true, objectId = "Email Sent", objectType = OBJECT_TYPE)
  public void send(Notification notification, Transport transport) throws NotificationConfigurationException {
    if (transport == null) { throw new IllegalArgumentException("transport cannot be null"); }
    if (notification == null) { throw new IllegalArgumentException("notification cannot be null"); }
    try {
      transport.send(notification);
      auditSuccess(notification);
    } catch (Exception e) {
      // Prefers the wrapped cause's message, since transports may wrap the underlying error; the
      // outer message is used only when there is no cause.
      Throwable cause = e.getCause();
      String message;
      if (cause != null) {
        message = cause.getMessage();
      } else {
        message = e.getMessage();
      }
      // The audit log gets the full exception, which is the only place its stack trace is kept;
      // the error log and the rethrown exception carry just the message text.
      auditFailure(notification, e);
      // At trace level the cause is logged with its stack, and at debug level only the message is
      // logged.
      if (log.isDebugEnabled()) {
        if (log.isTraceEnabled()) {
          log.trace("Error sending notification: " + message, cause);
        } else {
          log.debug("Error sending notification: " + message);
        }
      }
      log.error(message);
      throw new NotificationConfigurationException(message);
    }
  }

  @Override
  @PostAuthorize("hasPermission(returnObject.name, '" + NOTIFICATION_TRANSPORT_ACL_TYPE + "', 'READ')")
  public Transport getTransport(String transportId) throws NotificationConfigurationException {
    if (transportId == null) { throw new IllegalArgumentException("transportId cannot be null"); }
    if (log.isDebugEnabled()) { log.debug("getTransport: " + transportId); }
    Transport transport = entityCache.get(transportId);
    if (transport == null) {
      throw new NotificationConfigurationException("Transport " + transportId + " not found");
    }
    return transport;
  }

  @Override
  @Transactional
  @PreAuthorize("hasPermission(#transport.name, '" + NOTIFICATION_TRANSPORT_ACL_TYPE + "', 'WRITE')")
  @Audit(module="Platform", level=AuditLogger.Level.INFO,
             event="Update",exceptionConvertsToError = true,
             objectId="SMTP Settings", objectType = OBJECT_TYPE, tags = "Configuration")
  public void saveTransport(Transport transport) throws NotificationConfigurationException {
    if (transport == null) { throw new IllegalArgumentException("transport cannot be null"); }
    if (log.isDebugEnabled()) { log.debug("saveTransport: " + transport); }
    // Both id and name are required: the cache is read back by id, and permission checks use the
    // name.
    if (transport.getId() == null) {
      throw new NotificationConfigurationException("Transport id cannot be null");
    }
    if (transport.getName() == null) {
      throw new NotificationConfigurationException("Transport name cannot be null");
    }
    entityCache.put(transport);
  }

  private void auditSuccess(Notification notification) {
    String message = buildAuditMessage("Notification sent", notification);
    auditLog.info(message);
  }

  private void auditFailure(Notification notification, Exception e) {
    String message = buildAuditMessage("Notification FAILED", notification);
    auditLog.error(message, e);
  }

  /**
   * Builds text such as "Notification sent to [a@x, b@y] Message: hi". The comma goes only between
   * entries, and an empty destination list gives "[]".
   */
  private String buildAuditMessage(String message, Notification notification) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(message);
    buffer.append(" to [");
    List<String> destinations = notification.getDestinations();
    for (int i = 0; i < destinations.size(); i++) {
      buffer.append(destinations.get(i));
      if (i + 1 < destinations.size()) {
        buffer.append(", ");
      }
    }
    buffer.append("] Message: ");
    buffer.append(notification.getMessage());
    return buffer.toString();
  }

}
