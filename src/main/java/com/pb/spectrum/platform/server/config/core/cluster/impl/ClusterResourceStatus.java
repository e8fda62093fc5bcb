/*
 * Holds one node's last reported status for a resource, with its modification time and free-text
 * comments, in final fields that are set only by the constructor. The @Id field is a
 * ClusterResourceStatusIdentifier, whose equality covers the resource type, the resource key and
 * the node id, so each node's report for a resource has its own key.
 */
package com.pb.spectrum.platform.server.config.core.cluster.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.config.api.cluster.Status;

import java.io.Serializable;
import java.util.Date;

/**
 * Object stored in the cache: the status one node last reported for a resource.
 */
@NodeEntity(name = "ClusterResourceStatus")
public class ClusterResourceStatus implements Serializable {

    @Id
    private final ClusterResourceStatusIdentifier id;

    @Property
    private final Status status;

    @Property
    private final Date lastModified;

    @Property
    private final String comments;

    /**
     * No argument is checked, so a null status, date or comment is stored as given.
     */
    public ClusterResourceStatus(ClusterResourceStatusIdentifier id, Status status, Date lastModified, String comments) {
        this.id = id;
        this.status = status;
        this.lastModified = lastModified;
        this.comments = comments;
    }

    public ClusterResourceStatusIdentifier getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getComments() {
        return comments;
    }
}
