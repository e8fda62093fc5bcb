// Stand-in for the host's privileged-role configuration: the role (and principal) names that pass
// every permission check.
package com.pb.spectrum.platform.server.common.security.acl.impl;

import java.util.HashSet;
import java.util.Set;

public class SpectrumPrivilegedRoles {
    private Set<String> roles = new HashSet<>();

    public void setRoles(Set<String> roles) {
        this.roles = new HashSet<>(roles);
    }

    /**
     * @param name      a role name, or a user name when principal is true
     * @param principal whether name is a user rather than a role
     */
    public boolean isPrivileged(String name, boolean principal) {
        return !principal && roles.contains(name);
    }
}
