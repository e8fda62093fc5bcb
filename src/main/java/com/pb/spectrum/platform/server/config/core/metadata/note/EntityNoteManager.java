package com.pb.spectrum.platform.server.config.core.metadata.note;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNote;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNoteException;

import java.util.List;

/**
 * Notes that users keep on the entities of the lineage and impact-analysis views, one per entity
 * (parent key and type).
 */
public interface EntityNoteManager {

    /**
     * Looked up by entity, since each parent key and type has one note.
     */
    EntityNote get(Object parentKey, EntityType type) throws EntityNoteException;

    void persist(EntityNote note) throws EntityNoteException;

    void delete(String noteId) throws EntityNoteException;

    /**
     * Deletes by entity, for callers that have no note id.
     */
    void delete(Object parentKey, EntityType type) throws EntityNoteException;

    void clean();

    long getCount() throws EntityNoteException;

    List<EntityNote> getNotes(int skip, int limit);
}
