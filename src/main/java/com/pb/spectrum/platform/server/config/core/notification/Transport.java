package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.platform.server.config.api.notification.Notification;

import java.io.Serializable;

/**
 * A way of delivering notifications, stored by its id; its name is what the transport ACLs are
 * kept under.
 */
public abstract class Transport implements Serializable {

  /**
   * The stored key. The name is separate and is what the transport ACLs are kept under.
   */
  @Id
  private String id;
  private String name;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Delivers the notification to all its destinations.
   */
  public abstract void send(Notification notification) throws Exception;

  @Override
  public String toString() {
    // Subclasses append their own fields after this, as SmtpTransport does.
    return getClass().getSimpleName() + "{id=" + id + ", name=" + name + "}";
  }
}
