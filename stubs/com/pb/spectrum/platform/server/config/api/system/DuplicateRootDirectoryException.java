// Stand-in for the host's exception for a root directory name that is taken.
package com.pb.spectrum.platform.server.config.api.system;

public class DuplicateRootDirectoryException extends LocalSystemConfigurationException {
    public DuplicateRootDirectoryException(String message) {
        super(message);
    }
}
