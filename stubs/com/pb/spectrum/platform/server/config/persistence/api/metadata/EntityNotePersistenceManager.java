// Stand-in for the host's lineage note store: in memory, in the order saved; a note gets an id when
// first saved, and one found by parent key and type is matched on the type's name.
package com.pb.spectrum.platform.server.config.persistence.api.metadata;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNote;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class EntityNotePersistenceManager {
    private final Map<String, EntityNote> notes = new LinkedHashMap<>();

    public synchronized EntityNote findByParentKeyAndType(Object parentKey, EntityType type) {
        return notes.values().stream().filter(n -> matches(n, parentKey, type)).findFirst().orElse(null);
    }

    public synchronized void save(EntityNote note) {
        if (note.getId() == null) {
            note.setId(UUID.randomUUID().toString());
        }
        notes.put(note.getId(), note);
    }

    public synchronized void deleteById(String id) {
        notes.remove(id);
    }

    public synchronized void deleteByParentKeyAndType(Object parentKey, EntityType type) {
        notes.values().removeIf(n -> matches(n, parentKey, type));
    }

    public synchronized void clean() {
        notes.clear();
    }

    public synchronized long count() {
        return notes.size();
    }

    public synchronized List<EntityNote> findAll(int skip, int limit) {
        return notes.values().stream().skip(skip).limit(limit).collect(Collectors.toList());
    }

    private static boolean matches(EntityNote note, Object parentKey, EntityType type) {
        return Objects.equals(note.getParentKey(), parentKey)
                && Objects.equals(note.getType() == null ? null : note.getType().getName(), type == null ? null : type.getName());
    }
}
