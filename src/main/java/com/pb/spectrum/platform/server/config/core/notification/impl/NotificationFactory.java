package com.pb.spectrum.platform.server.config.core.notification.impl;

import com.pb.spectrum.platform.server.config.api.notification.Notification;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds notifications from templates, filling each ${key} placeholder of the subject and message
 * with the parameter of that key. A placeholder with no parameter is left as it is.
 */
public class NotificationFactory {

  /**
   * A key runs to the first closing brace: in ${a}b} the key is a. An empty ${} does not match.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

  public Notification createNotification(String subject, String message, List<String> destinations, Map parameters) {
    return new Notification(fill(subject, parameters), fill(message, parameters), destinations);
  }

  private static String fill(String template, Map parameters) {
    // Without parameters the template comes back unchanged, placeholders included.
    if (template == null || parameters == null) {
      return template;
    }
    Matcher matcher = PLACEHOLDER.matcher(template);
    StringBuilder filled = new StringBuilder();
    while (matcher.find()) {
      Object value = parameters.get(matcher.group(1));
      // quoteReplacement keeps $ and backslash in values literal; otherwise appendReplacement
      // would read them as group references.
      matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
    }
    matcher.appendTail(filled);
    return filled.toString();
  }
}
