package com.pb.spectrum.platform.server.config.core.metadata.note.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNote;
import com.pb.spectrum.platform.server.config.api.metadata.note.EntityNoteException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.note.EntityNoteManager;
import com.pb.spectrum.platform.server.config.persistence.api.metadata.EntityNotePersistenceManager;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages lineage and impact-analysis notes. Reads need READ and changes need WRITE on the ACL
 * type registered in start().
 */
public class EntityNoteManagerImpl implements EntityNoteManager {

    private static final Logger logger = LoggerFactory.getLogger(EntityNoteManagerImpl.class);

    private EntityNotePersistenceManager entityNotePersistenceManager;
    private AclConfigurationManager aclConfigurationManager;

    public void setEntityNotePersistenceManager(final EntityNotePersistenceManager entityNotePersistenceManager) {
        this.entityNotePersistenceManager = entityNotePersistenceManager;
    }

    public void setAclConfigurationManager(final AclConfigurationManager configMgr) {
        aclConfigurationManager = configMgr;
    }

    /**
     * Must run before any secured call, because the PreAuthorize checks name this ACL type.
     */
    public void start() {
        aclConfigurationManager.registerType("Metadata Insights.Lineage Impact Analysis Notes", 3, true);
    }
    /**
     * Get notes
     *
     * @param parentKey key
     * @return EntityNote
     * @throws EntityNoteException exception
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'READ')")
    public EntityNote get(final Object parentKey, final EntityType type) throws EntityNoteException {
        return entityNotePersistenceManager.findByParentKeyAndType(parentKey, type);
    }

    /**
     * Persist an entity note
     *
     * @param note to persist
     * @throws EntityNoteException exception
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'WRITE')")
    public void persist(final EntityNote note) throws EntityNoteException {
        note.setUserName(SecurityHelper.getInstance().getLoggedInUsername());
        note.setLastModifiedDate(new Date());
        entityNotePersistenceManager.save(note);
    }

    /**
     * Delete the entityNote.
     *
     * @param noteId Id of note to remove
     * @throws EntityNoteException exception
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'WRITE')")
    public void delete(final String noteId) throws EntityNoteException {
        entityNotePersistenceManager.deleteById(noteId);
    }

    /**
     * Delete entityNote for the given parent key and type.
     *
     * @param parentKey to remove
     * @param type of notes to remove
     * @throws EntityNoteException exception
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'WRITE')")
    public void delete(final Object parentKey, final EntityType type) throws EntityNoteException {
        entityNotePersistenceManager.deleteByParentKeyAndType(parentKey, type);
    }

    @Override
    @Transactional
    @SystemMethod
    public void clean() {
        logger.debug(" Clean notes ");
        entityNotePersistenceManager.clean();
    }

    /**
     * Get entityNote count.
     *
     * @return the number of entityNotes in database
     * @throws EntityNoteException exception
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'READ')")
    public long getCount() throws EntityNoteException {
        logger.debug("Get notes count");
        return entityNotePersistenceManager.count();
    }

    /**
     * Get entityNotes.
     *
     * @param skip number of records to skip
     * @param limit number of records to return
     * @return list of entityNotes
     */
    @Transactional
    @PreAuthorize("hasDefaultPermission('Metadata Insights.Lineage Impact Analysis Notes', 'READ')")
    public List<EntityNote> getNotes(final int skip, final int limit) {
        return entityNotePersistenceManager.findAll(skip, limit);
    }
}
