// Stand-in for the host's persistence failure.
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {
    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
