// Stand-in for the host's audit event: the object it concerns, the event name and its tags.
package com.pb.spectrum.api.audit.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogEvent {
    private String objectId;
    private String objectType;
    private String event;
    private final List<String> tags = new ArrayList<>();

    public LogEvent() {
    }

    public LogEvent(String objectId, String objectType, String event) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.event = event;
    }

    public LogEvent tag(String... tags) {
        Collections.addAll(this.tags, tags);
        return this;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getEvent() {
        return event;
    }

    public List<String> getTags() {
        return tags;
    }
}
