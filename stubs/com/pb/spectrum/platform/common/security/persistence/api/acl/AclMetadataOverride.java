// Stand-in for the host's stored override row: the SID it belongs to and its override.
package com.pb.spectrum.platform.common.security.persistence.api.acl;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentity;

import java.io.Serializable;

public class AclMetadataOverride implements Serializable {
    private final SidIdentity sid;
    private final AceOverride override;

    public AclMetadataOverride(SidIdentity sid, AceOverride override) {
        this.sid = sid;
        this.override = override;
    }

    public SidIdentity getSid() {
        return sid;
    }

    public AceOverride getOverride() {
        return override;
    }
}
