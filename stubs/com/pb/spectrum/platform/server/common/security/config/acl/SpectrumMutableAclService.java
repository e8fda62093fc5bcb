// Stand-in for the host's ACL store: controlled entities (with parent, owner and child flag) and the
// per-SID overrides on them, in memory.
package com.pb.spectrum.platform.server.common.security.config.acl;

import com.pb.spectrum.platform.common.security.persistence.api.acl.AceOverride;
import com.pb.spectrum.platform.common.security.persistence.api.acl.AclMetadataOverride;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.security.acls.domain.AclAuthorizationStrategyImpl;
import org.springframework.security.acls.domain.AclImpl;
import org.springframework.security.acls.domain.ConsoleAuditLogger;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SpectrumMutableAclService {
    private static final class Entry {
        ObjectIdentity parent;
        final boolean canHaveChildren;
        final String owner;

        Entry(ObjectIdentity parent, boolean canHaveChildren, String owner) {
            this.parent = parent;
            this.canHaveChildren = canHaveChildren;
            this.owner = owner;
        }
    }

    private final AclAuthorizationStrategyImpl authorizationStrategy = new AclAuthorizationStrategyImpl(new SimpleGrantedAuthority("admin"));
    private final ConsoleAuditLogger auditLogger = new ConsoleAuditLogger();
    private final Map<ObjectIdentity, Entry> entries = new ConcurrentHashMap<>();
    private final Map<SidIdentity, List<AceOverride>> overrides = new ConcurrentHashMap<>();

    /** The entity's ACL, or null when the entity is not controlled. */
    public Acl readAclById(ObjectIdentity oid) {
        if (!entries.containsKey(oid)) {
            return null;
        }
        return new AclImpl(oid, oid.getIdentifier(), authorizationStrategy, auditLogger);
    }

    public synchronized void createAcl(ObjectIdentity oid, ObjectIdentity parent, boolean canHaveChildren, String owner) {
        if (entries.containsKey(oid)) {
            throw new AlreadyExistsException("Object identity '" + oid + "' already exists");
        }
        entries.put(oid, new Entry(parent, canHaveChildren, owner));
    }

    public ObjectIdentity getParent(ObjectIdentity oid) {
        Entry entry = entries.get(oid);
        return entry == null ? null : entry.parent;
    }

    public void updateParent(ObjectIdentity oid, ObjectIdentity parent) {
        Entry entry = entries.get(oid);
        if (entry != null) {
            entry.parent = parent;
        }
    }

    /** Gives the entity a new id, keeping its children and the overrides on it. */
    public synchronized void renameAce(ObjectIdentity oid, String newId) {
        Entry entry = entries.remove(oid);
        if (entry == null) {
            return;
        }
        ObjectIdentity renamed = new ObjectIdentityImpl(oid.getType(), newId);
        entries.put(renamed, entry);
        entries.values().stream().filter(e -> oid.equals(e.parent)).forEach(e -> e.parent = renamed);
        forOverridesOf(oid, (sid, o) -> o.setId(newId));
    }

    /** Adds a controlled entity like the given one, with the same overrides, under the new parent. */
    public synchronized void copyAce(ObjectIdentity oid, String newId, ObjectIdentity parent) {
        Entry entry = entries.get(oid);
        if (entry == null) {
            return;
        }
        createAcl(new ObjectIdentityImpl(oid.getType(), newId), parent, entry.canHaveChildren, entry.owner);
        forOverridesOf(oid, (sid, o) -> {
            AceOverride copy = SerializationUtils.clone(o);
            copy.setId(newId);
            overrides.get(sid).add(copy);
        });
    }

    public synchronized void deleteAcl(ObjectIdentity oid, boolean deleteChildren) {
        if (deleteChildren) {
            entries.entrySet().stream().filter(e -> oid.equals(e.getValue().parent)).map(Map.Entry::getKey)
                    .collect(Collectors.toList()).forEach(child -> deleteAcl(child, true));
        }
        entries.remove(oid);
        overrides.values().forEach(list -> list.removeIf(o -> matches(o, oid)));
    }

    /** Deletes the entity and everything below it. */
    public void deleteAcls(String type, String id) {
        deleteAcl(new ObjectIdentityImpl(type, id), true);
    }

    /** The ids of the type's entities, each with whether it can have children. */
    public Map<String, Boolean> getEntities(String type) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        entries.forEach((oid, entry) -> {
            if (oid.getType().equals(type)) {
                result.put(oid.getIdentifier().toString(), entry.canHaveChildren);
            }
        });
        return result;
    }

    public Collection<AceOverride> getOverrides(SidIdentity sid) {
        return overrides.getOrDefault(sid, List.of()).stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public List<AclMetadataOverride> getOverrides() {
        List<AclMetadataOverride> all = new ArrayList<>();
        overrides.forEach((sid, list) -> list.forEach(o -> all.add(new AclMetadataOverride(sid, SerializationUtils.clone(o)))));
        return all;
    }

    /** Replaces the SID's overrides. */
    public void setOverrides(SidIdentity sid, Collection<AceOverride> sidOverrides) {
        List<AceOverride> copies = new ArrayList<>();
        sidOverrides.forEach(o -> copies.add(SerializationUtils.clone(o)));
        overrides.put(sid, Collections.synchronizedList(copies));
    }

    public void sidDeleted(SidIdentity sid) {
        overrides.remove(sid);
    }

    private void forOverridesOf(ObjectIdentity oid, BiConsumer<SidIdentity, AceOverride> action) {
        overrides.forEach((sid, list) -> new ArrayList<>(list).stream().filter(o -> matches(o, oid)).forEach(o -> action.accept(sid, o)));
    }

    /** Whether the override is on that entity. */
    public static boolean matches(AceOverride override, ObjectIdentity oid) {
        return override.getTypeName().equals(oid.getType()) && override.getId().equals(oid.getIdentifier().toString());
    }
}
