package com.pb.spectrum.platform.server.config.core.folder;

import com.pb.spectrum.platform.server.config.api.folder.Folder;
import com.pb.spectrum.platform.server.config.api.folder.FolderConfigurationException;

import java.util.List;

/**
 * Folder configuration manager
 */
public interface FolderConfigurationManager {

    /**
     * Add a Folder under a parent
     *
     * @param parentId
     * @param folder
     */
    void addFolder(String parentId, Folder folder);

    /**
     * Add new sub folder or use existing parent folders when paths to folders do not exist.
     *
     * @param folderPath list of Folder names representing all the ancestor Folders of the destination.
     * @throws FolderConfigurationException
     */
    Folder addFolders(List<String> folderPath)
            throws FolderConfigurationException;

    /**
     * Rename a folder
     *
     * @param folderId
     * @param newName
     */
    void renameFolder(String folderId, String newName);

    /**
     * Move a folder
     *
     * @param folderId
     * @param parentId
     */
    void moveFolder(String folderId, String parentId);

    /**
     * Delete a folder
     *
     * @param folderId
     */
    void deleteFolder(String folderId);

    /**
     * @param path list of folder names.
     */
    Folder findFolderByPath(List<String> path);

    /**
     * Find a sub Folder by flow name
     *
     * @param name
     * @param typeOfItem
     */
    Folder findFlowFolderByName(String name, String typeOfItem);

    /**
     * Folders that have no parent.
     */
    List<Folder> getRootFolders();

}
