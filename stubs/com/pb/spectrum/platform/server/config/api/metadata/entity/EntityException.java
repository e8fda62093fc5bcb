// Stand-in for the host's entity browser failure.
package com.pb.spectrum.platform.server.config.api.metadata.entity;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
