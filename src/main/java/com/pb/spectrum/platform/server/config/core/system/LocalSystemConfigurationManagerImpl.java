/*
 * Manages the server directories (root directories) that may be exposed on the local system, and
 * whether access is restricted to them. Each create, update or delete writes through
 * LocalSystemPersistenceManager, keeps the matching ACL entry in step through
 * AclConfigurationManager, and then pushes the full persisted list to LocalSystemRuntimeProvider.
 * The mountsEnabled flag is stored as a persistent attribute and also copied to the runtime
 * provider when set. start must run before directories are added, because it registers the ACL
 * type names that the ACE calls and permission expressions use.
 */
package com.pb.spectrum.platform.server.config.core.system;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.IterableUtil;
import com.pb.spectrum.platform.server.config.api.system.DuplicateRootDirectoryException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.system.LocalSystemPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.system.LocalSystemRuntimeProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * An implementation class which exposes operations for managing the system configuration of the local system.
 */
@PersistentManager(persistName = "LocalSystemConfigurationManager")
public class LocalSystemConfigurationManagerImpl implements LocalSystemConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(LocalSystemConfigurationManagerImpl.class);

    /**
     * Used as the objectType of every audit record written by this class.
     */
    private static final String OBJECT_TYPE = "ServerDirectory";

    /**
     * The same literal appears in the setMountsEnabled permission expression, so changing it means
     * changing that annotation too.
     */
    private static final String SERVER_DIRECTORY_CONFIG_ACL_TYPE = "Platform.System Server Directory Configuration";

    /**
     * Repeated literally in the permission expressions below; each ACE for a directory is keyed by
     * this type and the directory name.
     */
    private static final String SERVER_DIRECTORY_ACL_TYPE = "Platform.Server Directory";

    private LocalSystemPersistenceManager localSystemPersistenceManager;

    private AclConfigurationManager aclConfigurationManager;

    private LocalSystemRuntimeProvider localSystemRuntimeProvider;

    /**
     * This field indicates (when true) that all directory restrictions (mount points) will be enforced by this system.
     */
    @PersistentAttribute
    private boolean mountsEnabled = false;

    public void start() {
        // Registers both ACL types at startup.
        aclConfigurationManager.registerType(SERVER_DIRECTORY_CONFIG_ACL_TYPE, 2, true);
        // 15 == All Permissions
        aclConfigurationManager.registerType(SERVER_DIRECTORY_ACL_TYPE, 15, true);
    }

    public void setLocalSystemPersistenceManager(LocalSystemPersistenceManager localSystemPersistenceManager) {
        this.localSystemPersistenceManager = localSystemPersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigMgr) {
        this.aclConfigurationManager = aclConfigMgr;
    }

    public void setLocalSystemRuntimeProvider(LocalSystemRuntimeProvider localSystemRuntimeProvider) {
        this.localSystemRuntimeProvider = localSystemRuntimeProvider;
    }

    public List<RootDirectory> getMountedRootDirectories() throws LocalSystemConfigurationException {
        // Returns null, not an empty list, when restriction is off, so callers can tell "no
        // restriction" apart from "restricted to no directories".
        return isMountsEnabled() ? getLocalSystemRootDirectories() : null;
    }

    @Override
    @Transactional
    public RootDirectory getLocalSystemRootDirectory(String name) throws LocalSystemConfigurationException {
        RootDirectory existing = localSystemPersistenceManager.findByName(name);
        // Returns null when no directory has that name; create and bulk delete depend on this null
        // to detect absence.
        return existing != null ? read(existing) : null;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.Server Directory', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#rootDirectory.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void createLocalSystemRootDirectory(RootDirectory rootDirectory) throws LocalSystemConfigurationException {
        logger.debug("A directory has been request to be set as a root directory on the system: {}", rootDirectory);
        try {
            // Duplicates are detected by name only, before anything is saved.
            RootDirectory existingRootDirectory = getLocalSystemRootDirectory(rootDirectory.getName());
            if (existingRootDirectory != null) {
                throw new DuplicateRootDirectoryException("Duplicate root directory: " + rootDirectory.getName());
            }
            // add saves the directory and then creates its ACE, so the ACE exists only for a
            // directory that was saved.
            add(rootDirectory);
            // The runtime provider always receives the whole current list rather than the single
            // change.
            localSystemRuntimeProvider.setMountedDirectories(getLocalSystemRootDirectories());
        } catch (DuplicateRootDirectoryException e) {
            // Rethrown separately so a duplicate reaches the caller as
            // DuplicateRootDirectoryException instead of being wrapped with the other failures
            // below.
            throw e;
        } catch (Exception e) {
            logger.debug("Error detected when creating a root directory.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }

    @Override
    @PreAuthorize("hasPermission(#directory.name, 'Platform.Server Directory', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#directory.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void updateLocalSystemRootDirectory(RootDirectory directory) throws LocalSystemConfigurationException {
        logger.debug("An update on a root directory has been requested for directory: {}", directory);
        // Unlike add, this saves only and leaves the ACE untouched. Exceptions are not wrapped
        // here, so they propagate as thrown.
        update(directory);
        localSystemRuntimeProvider.setMountedDirectories(getLocalSystemRootDirectories());
    }

    @Override
    public void deleteLocalSystemRootDirectoryById(String id) throws LocalSystemConfigurationException {
        logger.debug("A root directory has been requested for delete. directory id: {}", id);
        try {
            RootDirectory existingRoot = localSystemPersistenceManager.findById(id);
            // An unknown id is a no-op: nothing is deleted and the runtime provider is not
            // refreshed.
            if (existingRoot != null) {
                delete(existingRoot);
                localSystemRuntimeProvider.setMountedDirectories(getLocalSystemRootDirectories());
            }
        } catch (Exception e) {
            logger.debug("A PersistenceException occurred while removing the root directory from the system.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }

    @Override
    public void deleteLocalSystemRootDirectories(List<String> names) throws LocalSystemConfigurationException {
        logger.debug("Head directories have been requested for delete. directory names: {}", names);
        try {
            List<RootDirectory> dirsToDelete = new ArrayList<>();
            // Unknown names are skipped silently, e.g. deleting ["a", "missing"] removes only "a".
            // A null list fails here and is wrapped below.
            for (String name : names) {
                RootDirectory rootDirectory = getLocalSystemRootDirectory(name);
                if (rootDirectory != null) {
                    dirsToDelete.add(rootDirectory);
                }
            }

            if (!dirsToDelete.isEmpty()) {
                delete(dirsToDelete.toArray(new RootDirectory[dirsToDelete.size()]));
            }
            // Runs even when nothing was deleted, so the runtime provider is resynchronized on
            // every call.
            localSystemRuntimeProvider.setMountedDirectories(getLocalSystemRootDirectories());
        } catch (Exception e) {
            logger.debug("A PersistenceException occurred while removing a root directory from the system.", e);
            throw new LocalSystemConfigurationException(e);
        }
    }

    @PostFilter("hasPermission(filterObject.name, 'Platform.Server Directory', 'READ')")
    public List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException {
        logger.debug("A request to retrieve all of the root directories for the local system has been sent to the system.");
        // Lists every persisted directory; the PostFilter drops entries the caller cannot READ
        // from the returned list.
        return IterableUtil.asList(localSystemPersistenceManager.findAll());
    }

    public boolean isMountsEnabled() {
        logger.debug("A request to retrieve the mounts-honored status has been sent to the system.");
        return mountsEnabled;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Server Directory Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, 
            objectId = "#enabled ? 'Enable directory restriction' : 'Disable directory restriction'", 
            objectType = OBJECT_TYPE, tags = "Configuration")
    public void setMountsEnabled(boolean enabled) {
        mountsEnabled = enabled;
        // The field and the runtime provider are updated together so the runtime side matches the
        // persisted attribute.
        localSystemRuntimeProvider.setMountsEnabled(enabled);
    }

    @PreAuthorize("hasPermission(#rootDirectory.name, 'Platform.Server Directory', 'READ')")
    private RootDirectory read(RootDirectory rootDirectory) {
        return rootDirectory;
    }

    @PreAuthorize("hasPermission(#existingRoot.name, 'Platform.Server Directory', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE,
            tags = "Configuration")
    private void delete(RootDirectory existingRoot, String name) {
        // The record is removed by id, but the ACE is removed by the separate name argument, which
        // callers pass as the directory's own name.
        localSystemPersistenceManager.deleteById(existingRoot.getId());
        aclConfigurationManager.deleteAce(SERVER_DIRECTORY_ACL_TYPE, name);
    }

    @Transactional
    private void add(RootDirectory directory) {
        localSystemPersistenceManager.save(directory);
        aclConfigurationManager.createAce(SERVER_DIRECTORY_ACL_TYPE, directory.getName());
    }

    @Transactional
    private void update(RootDirectory directory) {
        // Saves only; the directory name, and so its ACE key, is not reconciled here.
        localSystemPersistenceManager.save(directory);
    }

    @Transactional
    private void delete(RootDirectory... directories) {
        // Each directory is removed one at a time through the two-argument delete, persistence
        // first and then ACE.
        for (RootDirectory dir : directories) {
            delete(dir, dir.getName());
        }
    }
}
