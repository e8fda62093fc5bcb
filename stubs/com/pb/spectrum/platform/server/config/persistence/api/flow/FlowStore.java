// Stand-in for the host's store of one kind of flow, keyed by flow name: each flow's current saved
// definition is a version in the shared version store (so the version and exposure managers see it),
// and the store keeps who has each flow checked out. Reads hand out copies.
package com.pb.spectrum.platform.server.config.persistence.api.flow;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.persistence.api.versioning.VersionPersistenceManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public abstract class FlowStore<T extends Version> {
    private final EntityType entityType;
    private VersionPersistenceManager<Version> versionPersistenceManager;
    /** flow name -> id of its current saved version */
    private final Map<String, String> currentIds = new ConcurrentHashMap<>();
    /** flow name -> user holding the check-out */
    private final Map<String, String> checkedOut = new ConcurrentHashMap<>();

    protected FlowStore(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setVersionPersistenceManager(VersionPersistenceManager<Version> versionPersistenceManager) {
        this.versionPersistenceManager = versionPersistenceManager;
    }

    public boolean exists(String name) {
        return name != null && currentIds.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public T loadCurrent(String name) {
        String id = name == null ? null : currentIds.get(name);
        return id == null ? null : (T) versionPersistenceManager.loadVersion(id);
    }

    /** Saves the definition as the flow's current version, under the id it carries. */
    public void saveCurrent(T definition) {
        versionPersistenceManager.putVersion(definition);
        String previous = currentIds.put(definition.getName(), definition.getId());
        if (previous != null && !previous.equals(definition.getId()) && !previous.equals(exposedVersionId(definition.getName()))) {
            versionPersistenceManager.removeVersion(previous);
        }
    }

    public String findCurrentSavedVersionId(String name) {
        return currentIds.get(name);
    }

    /** Removes the flow, its versions and its check-out. */
    public void remove(String name) {
        currentIds.remove(name);
        checkedOut.remove(name);
        versionPersistenceManager.listVersions(name, entityType).forEach(v -> versionPersistenceManager.removeVersion(v.getId()));
    }

    /** Stores a copy of the definition as a new version and returns the version's id. */
    @SuppressWarnings("unchecked")
    public String addVersion(T definition) {
        return versionPersistenceManager.addVersion(definition);
    }

    /** The version of a flow of this kind with that id, or null. */
    public Version loadVersion(String versionId) {
        Version version = versionPersistenceManager.loadVersion(versionId);
        return version != null && version.getEntityType() == entityType ? version : null;
    }

    public boolean isVersionExposed(String versionId) {
        Version version = loadVersion(versionId);
        return version != null && versionId.equals(exposedVersionId(version.getEntityId()));
    }

    public void expose(String versionId) {
        versionPersistenceManager.expose(versionId);
    }

    public void unexpose(String name) {
        versionPersistenceManager.unexpose(entityType, name);
    }

    protected boolean isExposed(String name) {
        return exposedVersionId(name) != null;
    }

    private String exposedVersionId(String name) {
        return versionPersistenceManager.exposedVersionId(entityType, name);
    }

    public String getCheckedOutUser(String name) {
        return checkedOut.get(name);
    }

    /** Checking out to no user leaves the flow checked in. */
    public void checkOut(String name, String user) {
        if (user == null) {
            checkedOut.remove(name);
        } else {
            checkedOut.put(name, user);
        }
    }

    public void checkIn(String name, boolean force) {
        checkedOut.remove(name);
    }

    protected List<T> currentDefinitions() {
        return currentIds.keySet().stream().sorted().map(this::loadCurrent).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
