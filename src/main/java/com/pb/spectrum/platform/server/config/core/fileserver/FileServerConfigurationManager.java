/*
 * Declares operations to add, update, delete and list named file server connections and to fetch
 * the default connection, on top of the read operations inherited from
 * FileServerConfigurationProvider. Each operation reports failure through
 * FileServerConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.fileserver;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

import java.util.List;

public interface FileServerConfigurationManager extends FileServerConfigurationProvider {
    
    public FileServerConnection addFileServerConnection(FileServerConnection connection) throws FileServerConfigurationException;
    
    public void updateFileServerConnection (FileServerConnection connection) throws FileServerConfigurationException;

    /**
     * A connection is identified for deletion by its name alone.
     */
    public void deleteFileServerConnection( String name ) throws FileServerConfigurationException;
    
    public List<FileServerConnection> getAllFileServerConnections() throws FileServerConfigurationException;

    /**
     * Get the default FileServerConnection.
     * @return the default connection
     * @throws FileServerConfigurationException
     */
    public FileServerConnection getDefaultConnection() throws FileServerConfigurationException;
}
