// Stand-in for the host's lineage note failure.
package com.pb.spectrum.platform.server.config.api.metadata.note;

public class EntityNoteException extends Exception {
    public EntityNoteException(String message) {
        super(message);
    }
}
