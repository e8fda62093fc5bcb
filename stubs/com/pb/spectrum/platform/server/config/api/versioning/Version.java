// Stand-in for the host's base of a committed flow version: which entity it belongs to and the
// version's name, comment, author and date, and who last changed it and when.
package com.pb.spectrum.platform.server.config.api.versioning;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;

import java.io.Serializable;
import java.util.Date;

public abstract class Version implements Serializable {
    private String id;
    private String entityId;
    private EntityType entityType;
    private String name;
    private String versionName;
    private String versionComment;
    private String createdBy;
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;

    protected Version(String entityId, EntityType entityType, String name) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getName() {
        return name;
    }

    /** For a flow that is its name: sets the entity id and the name together. */
    protected void setEntityName(String name) {
        this.entityId = name;
        this.name = name;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
