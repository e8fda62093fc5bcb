// Stand-in for the host's failure to find a file-server connection.
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConnectionNotFoundException extends FileServerConfigurationException {
    public FileServerConnectionNotFoundException(Throwable cause) {
        super(cause);
    }
}
