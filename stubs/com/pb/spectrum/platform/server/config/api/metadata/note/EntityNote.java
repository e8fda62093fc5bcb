// Stand-in for the host's lineage note: text on an entity (parent key and type), with its author and date.
package com.pb.spectrum.platform.server.config.api.metadata.note;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;

import java.io.Serializable;
import java.util.Date;

public class EntityNote implements Serializable {
    private String id;
    private Object parentKey;
    private EntityType type;
    private String text;
    private String userName;
    private Date lastModifiedDate;

    public EntityNote(Object parentKey, EntityType type, String text) {
        this.parentKey = parentKey;
        this.type = type;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getParentKey() {
        return parentKey;
    }

    public EntityType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
