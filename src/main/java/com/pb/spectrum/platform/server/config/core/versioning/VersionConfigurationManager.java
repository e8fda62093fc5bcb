package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.List;

/**
 * Commits versions of flow entities and reads, renames and removes them.
 */
public interface VersionConfigurationManager
{
    /**
     * Commits the version under a name and a comment, recording who committed it and when.
     *
     * @return the id of the committed version
     */
    String commit(Version version, String name, String comment) throws VersionConfigurationException;

    /**
     * The versions of an entity, oldest first.
     */
    List<VersionHistory> getVersionHistory(String entityId, EntityType entityType);

    /**
     * Unlike the other operations, this declares no checked exception.
     */
    void removeVersion(String versionId);

    /**
     * Gives the version a new name and comment.
     */
    void update(String versionId, String name, String comment) throws VersionConfigurationException;

    Version getVersion(String versionId) throws VersionConfigurationException;
}
