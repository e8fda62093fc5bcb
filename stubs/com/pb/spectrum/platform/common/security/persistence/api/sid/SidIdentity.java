// Stand-in for the host's SID key: a user (principal) or role name.
package com.pb.spectrum.platform.common.security.persistence.api.sid;

import java.io.Serializable;
import java.util.Objects;

public class SidIdentity implements Serializable {
    private final String sidName;
    private final boolean principal;

    public SidIdentity(String sidName, boolean principal) {
        this.sidName = sidName;
        this.principal = principal;
    }

    public String getSidName() {
        return sidName;
    }

    public boolean isPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((SidIdentity) o).principal == principal
                && Objects.equals(((SidIdentity) o).sidName, sidName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sidName, principal);
    }
}
