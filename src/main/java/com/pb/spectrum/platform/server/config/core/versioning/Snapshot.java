package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a snapshot of the configuration.
 */
@XmlRootElement
@XmlType
@NodeEntity( name="VersionContents")
public class Snapshot implements Serializable
{
    /**
     * The version id is the persistent identity, so there is at most one stored snapshot per
     * version.
     */
    @Id
    @Property( name="versionId")
    private String versionId;

    /**
     * The whole configuration is held as a single string property.
     */
    @Property( name="contents")
    private String contents;

    /**
     * Default constructor.
     */
    public Snapshot()
    {
    }

    /**
     * Instantiates a new versioning content.
     *
     * @param versionId the version id
     * @param contents the contents
     */
    public Snapshot(String versionId,
                    String contents)
    {
        this.versionId = versionId;
        this.contents = contents;
    }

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
     * Gets the contents.
     *
     * @return the contents
     */
    public String getContents()
    {
        return contents;
    }

    /**
     * Sets the contents.
     *
     * @param contents the new contents
     */
    public void setContents(String contents)
    {
        this.contents = contents;
    }

    @Override
    public String toString()
    {
        // Includes the full contents, so the resulting string grows with the configuration size.
        return "VersionSnapshot{" +
               "versionId='" + versionId + '\'' +
               ", contents='" + contents + '\'' +
               '}';
    }
}
