/*
 * Pairs a SID identity with a read-only flag as an immutable, serializable value: both fields are
 * set once in the constructor and after that are only read.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentity;

import java.io.Serializable;

/**
 * A user or role SID and whether it is read-only.
 */
public class SidDescriptor implements Serializable {
    private final SidIdentity id;
    private final boolean readOnly;

    public SidDescriptor(SidIdentity id, boolean readOnly) {
        this.id = id;
        this.readOnly = readOnly;
    }

    public SidIdentity getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
