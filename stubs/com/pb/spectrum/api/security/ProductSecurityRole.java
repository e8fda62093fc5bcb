// Stand-in for the host's API role: its name, parent roles and default permissions per entity type.
package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.Map;

public class ProductSecurityRole {
    private final String name;
    private final Collection<String> parentRoles;
    private final Map<String, ProductSecurityPermission[]> defaultPermissions;

    public ProductSecurityRole(String name, Collection<String> parentRoles, Map<String, ProductSecurityPermission[]> defaultPermissions) {
        this.name = name;
        this.parentRoles = parentRoles;
        this.defaultPermissions = defaultPermissions;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getParentRoles() {
        return parentRoles;
    }

    public Map<String, ProductSecurityPermission[]> getDefaultPermissions() {
        return defaultPermissions;
    }
}
