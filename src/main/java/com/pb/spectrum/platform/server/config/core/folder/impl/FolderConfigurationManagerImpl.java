/*
 * Manages the folder tree through the folder persistence manager and writes a "Platform" audit log
 * entry tagged "Configuration" for each add, rename, move and delete. Failed operations log an
 * error entry and rethrow the exception. addFolders builds a folder path recursively, reusing
 * existing folders and creating missing ones through createFolder, which checks the name and
 * assigns a random UUID. Lookups delegate directly to the persistence manager.
 */
package com.pb.spectrum.platform.server.config.core.folder.impl;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.config.api.folder.Folder;
import com.pb.spectrum.platform.server.config.api.folder.FolderConfigurationException;
import com.pb.spectrum.platform.server.config.api.folder.FolderItem;
import com.pb.spectrum.platform.server.config.core.folder.FolderConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.folder.FolderPersistenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Folder Configuration utility methods
 */
public class FolderConfigurationManagerImpl implements FolderConfigurationManager {

    private static final Log log = LogFactory.getLog(FolderConfigurationManager.class);
    private static final String OBJECT_TYPE = "Folder";
    /**
     * createFolder rejects a name containing any one of these characters, each checked separately.
     */
    private static final String INVALID_FOLDER_NAME_CHARS = "\\/:*?<>|";

    private FolderPersistenceManager folderPersistenceManager;
    private AuditLogger auditLogger;


    public void setFolderPersistenceManager(FolderPersistenceManager folderPersistenceManager) {
        this.folderPersistenceManager = folderPersistenceManager;
    }


    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /**
     * The class comparison is exact, so only a plain FolderItem is audited as "Item added"; any
     * other class, including a subclass, is audited as "Create". A successful add of a FolderItem
     * writes no audit entry, but a failed add of either kind writes an error entry and rethrows.
     */
    @Override
    @Transactional
    public void addFolder(String parentId, Folder folder) {
        String auditEvent = "Create";
        if (folder.getClass().equals(FolderItem.class)) {
            auditEvent = "Item added";
        }
        LogEvent logEvent = new LogEvent(folder.getLabel(), folder.getClass().getSimpleName(), auditEvent);
        logEvent.tag(new String[]{"Configuration"});
        log.debug("Adding folder to parent: " + parentId);

        try {
            folderPersistenceManager.persist(parentId, folder);
            if (!folder.getClass().equals(FolderItem.class)) auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent, folder.getLabel());
        } catch (Exception e) {
            auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Error Add Folder or Folder Item " + e.getMessage());
            throw e;
        }
    }

    /**
     * The audit event starts with object type "Folder" and switches to the returned object's class
     * name only on success. If persistence returns null, the resulting NullPointerException is
     * also audited and rethrown.
     */
    @Override
    @Transactional
    public void renameFolder(String folderId, String newName) {
        LogEvent logEvent = new LogEvent(newName, OBJECT_TYPE, "Rename");
        logEvent.tag(new String[]{"Configuration"});
        try {
            Folder folder = folderPersistenceManager.renameFolder(folderId, newName);
            logEvent.setObjectType(folder.getClass().getSimpleName());
            auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);

        } catch (Exception e) {
            auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Error Rename Folder " + e.getMessage());
            throw e;
        }

    }

    @Override
    @Transactional
    public void moveFolder(String folderId, String parentId) {
        // The audit object id starts as the folder id and is replaced by the label once the move
        // succeeds. An error entry therefore names the id instead.
        LogEvent logEvent = new LogEvent(folderId, "Folder", "Move");
        logEvent.tag(new String[]{"Configuration"});
        try {
            Folder folder = folderPersistenceManager.moveFolder(folderId, parentId);
            logEvent.setObjectId(folder.getLabel());
            if (folder.getClass().equals(FolderItem.class)) logEvent.setEvent("Item moved");
            logEvent.setObjectType(folder.getClass().getSimpleName());
            auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
        } catch (Exception e) {
            auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Error Move Folder or Folder Item " + e.getMessage());
            throw e;
        }
    }

    /**
     * A null id or a folder that does not exist is audited as an error and returns normally,
     * without throwing. Only exceptions from persistence are rethrown.
     */
    @Override
    @Transactional
    public void deleteFolder(String folderID) {

        LogEvent logEvent = new LogEvent(folderID, "Folder", "Delete");
        logEvent.tag(new String[]{"Configuration"});

        if (folderID == null) {
            log.debug("Attempting to remove folder with null id");
            auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Attempting to remove folder with null id");
            return;
        }

        try {
            Folder folder = folderPersistenceManager.remove(folderID);
            if (folder == null) {
                log.debug("Folder " + folderID + " does not exist.");
                auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Folder " + folderID + " does not exist.");
                return;
            }

            logEvent.setObjectId(folder.getLabel());
            logEvent.setObjectType(folder.getClass().getSimpleName());
            log.debug("Folder " + folderID + " removed.");
            auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent);
        } catch (Exception e) {
            auditLogger.log("Platform", AuditLogger.Level.ERROR, logEvent, "Error Delete folder " + e.getMessage());
            throw e;
        }
    }

    @Override
    public List<Folder> getRootFolders() {
        return folderPersistenceManager.listRootFolders();
    }

    @Override
    public Folder findFolderByPath(List<String> folderPath) {
        return folderPersistenceManager.findFolderByPath(folderPath);
    }

    @Override
    public Folder findFlowFolderByName(String flowName, String type) {
        return folderPersistenceManager.findFlowFolderByName(flowName, type);
    }

    /**
     * Returns null for a null or empty path. An existing folder at the full path is returned
     * unchanged, and a missing one-element path creates a root folder with a null parent. For
     * ["A","B","C"] where only A exists: C is not found, so ["A","B"] is tried, then ["A"] is
     * found; B is created under A, and C is created under B.
     */
    @Override
    public Folder addFolders(List<String> folderPath) throws FolderConfigurationException {

        if (folderPath == null || folderPath.isEmpty()) return null;

        Folder folder = findFolderByPath(folderPath);
        if (folder != null) return folder;
        if (folderPath.size() == 1) return createFolder(null, folderPath.get(0));

        List<String> parentPathList = new ArrayList<String>();
        // Copies every element except the last to form the parent path.
        for (int i = 0; i < folderPath.size() - 1; i++) {
            parentPathList.add(folderPath.get(i));
        }

        Folder parentFolder = addFolders(parentPathList);
        String folderName = folderPath.get(folderPath.size() - 1);
        // parentFolder is never null here, because the recursive call on a non-empty path either
        // finds or creates a folder.
        folder = createFolder(parentFolder.getID(), folderName);
        return folder;
    }

    /**
     * Validates the name before anything is persisted. The new folder is deletable and editable,
     * gets a random UUID as its id, and is saved and audited through addFolder.
     */
    private Folder createFolder(String parentId, String folderName) throws FolderConfigurationException {

        // A null or empty name passes this check.
        if (containsChar(folderName, INVALID_FOLDER_NAME_CHARS)) {
            throw new FolderConfigurationException("Folder name cannot contain any of the following characters " + INVALID_FOLDER_NAME_CHARS);
        }

        Folder folder = new Folder();
        folder.setDeleteable(true);
        folder.setEditable(true);
        folder.setID(UUID.randomUUID().toString());
        folder.setLabel(folderName);

        addFolder(parentId,folder);
        return folder;
    }

    private boolean containsChar(String input, String targetChars) {
        if (input == null || input.length() == 0) return false;
        for (int i = 0; i < input.length(); i++) {
            if (targetChars.contains(String.valueOf(input.charAt(i)))) return true;

        }
        return false;
    }
}
