/*
 * Holds the settings of one expiration check. They say how many days ahead an entry counts as due,
 * whether notices are sent at all, which mail destinations get them, and the subject and message
 * templates the dispatcher fills in.
 */
package com.pb.spectrum.platform.server.config.core.expiration;

import java.util.List;

/**
 * The global expiration settings one check runs with.
 */
public class ExpirationNotificationDefinition {
    /**
     * Warning period in days for licence modules and for data entries that have no expiration
     * settings of their own.
     */
    private int daysToExpire;
    private List<String> destinations;
    private boolean enabled;
    private String messageTemplate;
    private String subjectTemplate;

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public void setSubjectTemplate(String subjectTemplate) {
        this.subjectTemplate = subjectTemplate;
    }
}
