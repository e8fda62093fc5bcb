// Stand-in for the host's queued notification message.
package com.pb.spectrum.api.notifications;

import java.io.Serializable;
import java.util.List;

public class NotificationMessage implements Serializable {
    private final String subject;
    private final String message;
    private final List<String> destinations;

    public NotificationMessage(String subject, String message, List<String> destinations) {
        this.subject = subject;
        this.message = message;
        this.destinations = destinations;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    @Override
    public String toString() {
        return "NotificationMessage{subject=" + subject + ", destinations=" + destinations + "}";
    }
}
