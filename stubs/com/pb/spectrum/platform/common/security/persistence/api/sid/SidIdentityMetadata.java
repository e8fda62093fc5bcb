// Stand-in for the host's key of a SID's stored metadata.
package com.pb.spectrum.platform.common.security.persistence.api.sid;

public class SidIdentityMetadata extends SidIdentity {
    public SidIdentityMetadata(String sidName, boolean principal) {
        super(sidName, principal);
    }
}
