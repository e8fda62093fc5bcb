/*
 * Manages versions of configuration entities through a VersionPersistenceManager. commit stamps
 * and stores a new version, update changes a version's name and comment, removeVersion deletes a
 * version, and getVersionHistory lists an entity's versions sorted oldest first. The public
 * methods check their arguments and then hand off to private methods that carry the Spring
 * Security and audit annotations. Permission names are "Platform." plus the entity type, and WRITE
 * checks also accept the type's "Expose" variant. The persistence manager must be injected through
 * its setter before any call.
 */
package com.pb.spectrum.platform.server.config.core.versioning.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditAdditionalData;
import com.pb.spectrum.api.audit.log.AuditAdditionalDataItems;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.api.versioning.VersionDescriptor;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionHistory;
import com.pb.spectrum.platform.server.config.persistence.api.versioning.VersionPersistenceManager;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the {@link VersionConfigurationManager}
 */
public class VersionConfigurationManagerImpl implements VersionConfigurationManager
{
    private static final Log log = LogFactory.getLog(VersionConfigurationManagerImpl.class);

    /**
     * Every load, store, update and delete passes through this manager.
     */
    private VersionPersistenceManager<Version> versionPersistenceManager;

    /**
     * Sets the version persistence manager.
     *
     * @param versionPersistenceManager the new version persistence manager
     */
    public void setVersionPersistenceManager(VersionPersistenceManager<Version> versionPersistenceManager)
    {
        this.versionPersistenceManager = versionPersistenceManager;

    }

    /**
     * Starts resources required for manager
     */
    public void start()
    {
    }

    /**
     * The caller needs WRITE on the entity's type or on its Expose variant; the whole commit runs
     * in one transaction.
     */
    @Override
    @Transactional
    @PreAuthorize(
        "hasPermission(#version.entityId, 'Platform.' + #version.entityType.toString(), 'WRITE') || " +
            "hasPermission(#version.entityId, 'Platform.' + #version.entityType.toString() + 'Expose', 'WRITE')"
    )
    public String commit(Version version, String name, String comment)
        throws VersionConfigurationException
    {
        return doCommit(version, name, comment);
    }

    /**
     * Implementation of commit, carrying the audit annotations.
     *
     * @param version The version
     * @param name The name of the version being committed
     * @param comment The comment of the version being committed
     * @return The id of the version that was committed
     */
    @Audit(
        module = "Platform",
        level = AuditLogger.Level.INFO,
        event = "Create",
        exceptionConvertsToError = true,
        objectId = "#version.entityId",
        objectType = "Version",
        tags = "Configuration"
    )
    @AuditAdditionalDataItems({
        // The audit entry uses the entity id as its object id and adds the entity type and the new
        // version name.
        @AuditAdditionalData(name = "type", value = "#version.entityType.toString()"),
        @AuditAdditionalData(name = "version", value = "#name")
    })
    private String doCommit(Version version, String name, String comment) {
        // Both checks run before anything is stamped; a null comment is allowed and stored as
        // null.
        if (version == null)
        {
            throw new IllegalArgumentException("Cannot version null object");
        }
        if (name == null)
        {
            throw new IllegalArgumentException("Version name cannot be null");
        }
        if (log.isDebugEnabled())
        {
            log.debug(("Committing version: " + name + ", " + comment + "\n" + version));
        }

        // The creator is always the logged-in user, whatever the caller put on the version.
        String username = SecurityHelper.getInstance().getLoggedInUsername();

        // Stamps the passed object itself, so the caller sees the creator, date and name after the
        // call.
        version.setCreatedBy(username);
        version.setCreatedDate(new Date());
        version.setVersionName(name);

        version.setVersionComment(comment);
        // Returns the id that the persistence manager assigns to the stored version.
        return versionPersistenceManager.addVersion(version);
    }


    @Override
    public List<VersionHistory> getVersionHistory(String entityId, EntityType entityType)
    {
        if (entityId == null)
        {
            throw new IllegalArgumentException("entityId cannot be null");
        }
        if (log.isDebugEnabled())
        {
            log.debug("Getting version history for entity: " + entityId);
        }
        // The filter on listDescriptors keeps exposed versions plus those the user may write; for
        // example, of three descriptors with one unexposed and no permission on it, two come back.
        List<VersionDescriptor> versions = listDescriptors(entityId, entityType);
        // sorted() uses VersionHistory.compareTo, ascending by timestamp; children are left unset.
        return versions.stream().map(VersionHistory::new).sorted().collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void removeVersion(String versionId)
    {
        // Checks the id and the lookup before the permission check, which runs on the private
        // overload once the entity type is known.
        if (versionId == null)
        {
            throw new IllegalStateException("versionId cannot be null");
        }
        Version version = versionPersistenceManager.loadVersion(versionId);
        if (version == null)
        {
            throw new IllegalStateException("Version not found on the system");
        }
        // Calls the overload that takes the loaded Version, whose DELETE check and audit entry
        // need its entity id, type and name.
        removeVersion(version);
    }

    @PreAuthorize(
        "hasPermission(#version.entityId, 'Platform.' + #version.entityType.toString(), 'DELETE')"
    )
    @Audit(
        module = "Platform",
        level = AuditLogger.Level.INFO,
        event = "Delete",
        exceptionConvertsToError = true,
        objectId = "#version.entityId",
        objectType = "Version",
        tags = "Configuration"
    )
    @AuditAdditionalDataItems({
        @AuditAdditionalData(name = "type", value = "#version.entityType.toString()"),
        @AuditAdditionalData(name = "version", value = "#version.versionName")
    })
    private void removeVersion(Version version)
    {
        // Deletes by the id of the loaded version.
        versionPersistenceManager.removeVersion(version.getId());
    }

    @Override
    @Transactional
    public void update(String versionId, String name, String comment)
        throws VersionConfigurationException
    {
        // The name must contain a non-whitespace character; for example, "  " is rejected with
        // VersionConfigurationException.
        if (StringUtils.isEmpty(name) || StringUtils.isBlank(name))
        {
            throw new VersionConfigurationException("Cannot update name with an empty value");
        }
        // A blank id raises IllegalStateException, unlike the checked exception used for a blank
        // name.
        if (StringUtils.isEmpty(versionId) || StringUtils.isBlank(versionId))
        {
            throw new IllegalStateException("versionId cannot be null or empty");
        }
        // Loads through getVersion, so its permission check runs before the update.
        Version version = getVersion(versionId);
        if (version == null)
        {
            throw new VersionConfigurationException("Version not found on the system");
        }
        update(version, name, comment);
    }

    @PreAuthorize(
        "hasPermission(#version.entityId, 'Platform.' + #version.entityType.toString(), 'WRITE')"
    )
    @Audit(
        module = "Platform",
        level = AuditLogger.Level.INFO,
        event = "Update",
        exceptionConvertsToError = true,
        objectId = "#version.entityId",
        objectType = "Version",
        tags = "Configuration"
    )
    @AuditAdditionalDataItems({
        @AuditAdditionalData(name = "type", value = "#version.entityType.toString()"),
        @AuditAdditionalData(name = "version", value = "#name"),
        @AuditAdditionalData(name = "comment", value = "#comment")
    })
    private void update(Version version, String name, String comment)
    {
        // The public overload has already rejected a null version.
        if (version != null)
        {
            // Updates the in-memory object, then only the stored name and comment, leaving the
            // contents as they were.
            version.setVersionComment(comment);
            version.setVersionName(name);
            versionPersistenceManager.updateVersionMetadata(version.getId(), name, comment);
        }
    }


    /**
     * A null result passes unchecked; otherwise the permission is evaluated on the returned
     * version.
     */
    @Override
    @PostAuthorize(
        "returnObject == null || " +
        "hasPermission(returnObject.name, 'Platform.' + returnObject.entityType.toString(), 'WRITE') ||" +
        "hasPermission(returnObject.name, 'Platform.' + returnObject.entityType.toString() + 'Expose', 'WRITE')"
    )
    public Version getVersion(String versionId)
        throws VersionConfigurationException
    {
        // Callers treat a null result as "version not found".
        return versionPersistenceManager.loadVersion(versionId);
    }


    /**
     * Filters the returned list, dropping unexposed versions the caller lacks WRITE permission
     * for.
     */
    @PostFilter(
        "filterObject.exposed || " +
            "hasPermission(filterObject.entityId, 'Platform.' + filterObject.entityType.toString(), 'WRITE') || " +
            "hasPermission(filterObject.entityId, 'Platform.' + filterObject.entityType.toString() + 'Expose', 'WRITE')"
    )
    private List<VersionDescriptor> listDescriptors(String entityId, EntityType entityType)
    {
        // Returns descriptors for this entity and type as the persistence manager lists them,
        // unsorted.
        return versionPersistenceManager.listVersions(entityId, entityType);
    }

}
