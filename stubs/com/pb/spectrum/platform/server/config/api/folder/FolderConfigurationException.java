// Stand-in for the host's folder configuration failure.
package com.pb.spectrum.platform.server.config.api.folder;

public class FolderConfigurationException extends Exception {
    public FolderConfigurationException(String message) {
        super(message);
    }
}
