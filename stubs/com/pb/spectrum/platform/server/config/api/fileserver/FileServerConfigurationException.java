// Stand-in for the host's file-server configuration failure.
package com.pb.spectrum.platform.server.config.api.fileserver;

public class FileServerConfigurationException extends Exception {
    public FileServerConfigurationException(String message) {
        super(message);
    }

    public FileServerConfigurationException(Throwable cause) {
        super(cause);
    }
}
