// Stand-in for the host's notification: a subject and message for a list of destinations.
package com.pb.spectrum.platform.server.config.api.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Notification implements Serializable {
    private final String subject;
    private final String message;
    private final List<String> destinations;

    public Notification(String subject, String message, List<String> destinations) {
        this.subject = subject;
        this.message = message;
        this.destinations = new ArrayList<>(destinations);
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
}
