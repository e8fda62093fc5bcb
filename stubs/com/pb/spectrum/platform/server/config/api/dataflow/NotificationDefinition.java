// Stand-in for the host's notification of a flow: subject and message templates and the destinations.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationDefinition implements Serializable {
    private String subjectTemplate;
    private String messageTemplate;
    private List<String> destinations = new ArrayList<>();

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }
}
