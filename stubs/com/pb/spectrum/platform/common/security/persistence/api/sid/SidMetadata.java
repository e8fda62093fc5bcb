// Stand-in for the host's stored SID metadata: read-only flag and default permission masks per type.
package com.pb.spectrum.platform.common.security.persistence.api.sid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SidMetadata implements Serializable {
    private final SidIdentityMetadata id;
    private final boolean readOnly;
    private final HashMap<String, Integer> defaults;

    public SidMetadata(SidIdentityMetadata id, boolean readOnly, Map<String, Integer> defaults) {
        this.id = id;
        this.readOnly = readOnly;
        this.defaults = defaults == null ? new HashMap<>() : new HashMap<>(defaults);
    }

    public SidIdentityMetadata getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Map<String, Integer> getDefaults() {
        return defaults;
    }
}
