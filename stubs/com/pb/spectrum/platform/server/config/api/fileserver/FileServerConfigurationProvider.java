// Stand-in for the host's file-server configuration API.
package com.pb.spectrum.platform.server.config.api.fileserver;

public interface FileServerConfigurationProvider {
    FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException;
}
