/*
 * Delivers a notification as one plain-text mail message, with every destination added as a TO
 * recipient. Each send builds a new mail session from the current host, port and timeouts, so
 * values set through the setters take effect on the next send. Errors from address parsing or
 * delivery are thrown to the caller.
 */
package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.core.notification.Transport;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends notifications as mail through the SMTP server at its host and port, from its sender
 * address.
 */
public class SmtpTransport extends Transport {

  /**
   * Used for both the connection and the read timeout, in milliseconds and as a string because
   * mail properties are strings; 10000 is ten seconds.
   */
  private static final String TIMEOUT_MILLIS = "10000";

  private String host;
  private int port;
  private String from;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  @Override
  public void send(Notification notification) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("mail.smtp.host", host);
    properties.setProperty("mail.smtp.port", String.valueOf(port));
    properties.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
    properties.setProperty("mail.smtp.timeout", TIMEOUT_MILLIS);
    // Session.getInstance creates a new session from these properties on every call, rather than
    // reusing a shared default session.
    MimeMessage mail = new MimeMessage(Session.getInstance(properties));
    mail.setFrom(new InternetAddress(from));
    for (String destination : notification.getDestinations()) {
      mail.addRecipient(Message.RecipientType.TO, new InternetAddress(destination));
    }
    mail.setSubject(notification.getSubject());
    mail.setText(notification.getMessage());
    // jakarta.mail.Transport is written out in full because the simple name Transport here refers
    // to the notification base class.
    jakarta.mail.Transport.send(mail);
  }

  @Override
  public String toString() {
    // Host and port are appended to the base class's id and name; the sender address is left out.
    return super.toString() + "{host=" + host + ", port=" + port + "}";
  }
}
