package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.platform.server.config.api.versioning.VersionDescriptor;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * POJO to represent the version history
 */
public class VersionHistory implements Serializable, Comparable<VersionHistory>
{
    private String versionId;
    private String name;
    private String comment;
    private String createdBy;
    private Date timestamp;
    /**
     * No constructor sets this; it stays null until setChildren is called.
     */
    private List<VersionHistory> children;
    private boolean exposed;

    /**
     * Instantiates a new version history.
     */
    public VersionHistory()
    {
    }

    /**
     * Instantiates a new version history.
     *
     * @param versionDescriptor the version descriptor
     */
    public VersionHistory(VersionDescriptor versionDescriptor)
    {
        // versionDescriptor must be non-null. Children are not copied and stay null.
        this(versionDescriptor.getId(), versionDescriptor.getVersionName(), versionDescriptor.getVersionComment(), versionDescriptor.getCreatedBy(), versionDescriptor.getCreatedDate(), versionDescriptor.isExposed());
    }

    /*
     * Constructor to initialize an object of the class
     */
    private VersionHistory(String versionId, String name, String comment, String createdBy, Date timestamp, boolean exposed)
    {
        this.versionId = versionId;
        this.name = name;
        this.comment = comment;
        this.createdBy = createdBy;
        this.timestamp = timestamp;
        this.exposed = exposed;
    }

    /**
     *  Used to sort version history list according to version timestamp
     */
    public static Comparator<VersionHistory> timestampComparator = (o1, o2) ->
    {

        // Nulls sort first; for timestamps [t2, null, t1] with t1 before t2 the order is [null,
        // t1, t2].
        if ((o1.timestamp != null) && (o2.timestamp != null))
        {
            return o1.timestamp.compareTo(o2.timestamp);
        }
        // Two missing timestamps compare equal, so a stable sort keeps their input order.
        if ((o1.timestamp == null) && (o2.timestamp == null))
        {
            return 0;
        }
        // Only one timestamp is null here; the null one sorts before the other.
        return (o1.timestamp == null) ? -1 : 1;
    };


    /**
     * Gets the version id.
     *
     * @return the version id
     */
    public String getVersionId()
    {
        return versionId;
    }

    /**
     * Sets the version id.
     *
     * @param versionId the new version id
     */
    public void setVersionId(String versionId)
    {
        this.versionId = versionId;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the comment.
     *
     * @return the comment
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Sets the comment.
     *
     * @param comment the new comment
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Gets the created by.
     *
     * @return the created by
     */
    public String getCreatedBy()
    {
        return createdBy;
    }

    /**
     * Sets the created by.
     *
     * @param createdBy the new created by
     */
    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Sets the timestamp
     *
     * @param timestamp the created date
     */
    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Gets the children.
     *
     * @return the children
     */
    public List<VersionHistory> getChildren()
    {
        // Returns the stored list itself, so changes made through it alter this object.
        return children;
    }

    /**
     * Returns whether the version is exposed
     *
     * @return true or false
     */
    public boolean isExposed() {
        return exposed;
    }

    /**
     * Set the exposed flag
     *
     * @param exposed the exposed flag value
     */
    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }

    /**
     * Sets the children.
     *
     * @param children the new children
     */
    public void setChildren(List<VersionHistory> children)
    {
        this.children = children;
    }

    /**
     * compareTo method to allow timestamp comparison of current object with another object.
     *
     * @param o the other version history
     *
     * @return int result of timestamp comparison
     */
    @Override
    public int compareTo(VersionHistory o)
    {
        // Natural order is oldest first. Unlike timestampComparator, this throws
        // NullPointerException when either timestamp is null.
        return timestamp.compareTo(o.timestamp);
    }

    @Override
    public String toString()
    {
        return "VersionHistory{" +
               "versionId='" + versionId + '\'' +
               ", name='" + name + '\'' +
               ", comment='" + comment + '\'' +
               ", createdBy='" + createdBy + '\'' +
               ", timestamp=" + timestamp +
               ", children=" + children +
               ", exposed=" + exposed +
               '}';
    }
}
