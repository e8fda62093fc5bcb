package com.pb.spectrum.platform.server.config.core.system;

import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.util.List;

/**
 * An interface which exposes operations for managing the system configuration of the local system.
 */
public interface LocalSystemConfigurationManager extends LocalSystemConfigurationProvider {

    /**
     * Get the root directory of the local system on the local File system.
     *
     * @return The root directory of the local server.
     * @throws LocalSystemConfigurationException thrown when an error occurs
     */
    RootDirectory getLocalSystemRootDirectory(String name) throws LocalSystemConfigurationException;

    /**
     * Create a head directory for the local system on the local file system.
     *
     * @param rootDirectory the local directory to create and register as a head directory atop the local server.
     * @throws LocalSystemConfigurationException thrown when an error occurs
     */
    void createLocalSystemRootDirectory(RootDirectory rootDirectory) throws LocalSystemConfigurationException;

    /**
     * Update a head directory for the local system on the local file system.
     * 
     * @param rootDirectory the local directory with the update to perform.
     * @throws LocalSystemConfigurationException thrown when an error occurs
     */
    void updateLocalSystemRootDirectory(RootDirectory rootDirectory) throws LocalSystemConfigurationException;

    /**
     * Delete the Root folders from the system.
     *
     * @param id Id
     * @throws LocalSystemConfigurationException
     *             thrown when an error occurs
     */
    void deleteLocalSystemRootDirectoryById(String id) throws LocalSystemConfigurationException;

    /**
     * Delete the Root folders from the system.
     * 
     * @param rootDirectories
     *            Root Directories
     * @throws LocalSystemConfigurationException
     *             thrown when an error occurs
     */
    void deleteLocalSystemRootDirectories(List<String> rootDirectories) throws LocalSystemConfigurationException;

    /**
     * Set whether the mount points set of mount points should be honored by the system (i.e., can clients access to directories only inside the mount points) or not (i.e., can clients access to directories on the whole server).
     *
     * @param mountsEnabled if true, the set of mount points will be honored.
     */
    void setMountsEnabled(boolean mountsEnabled);
}
