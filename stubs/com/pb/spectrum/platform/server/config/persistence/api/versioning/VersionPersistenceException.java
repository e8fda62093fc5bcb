// Stand-in for the host's version store failure.
package com.pb.spectrum.platform.server.config.persistence.api.versioning;

public class VersionPersistenceException extends RuntimeException {
    public VersionPersistenceException(String message) {
        super(message);
    }
}
