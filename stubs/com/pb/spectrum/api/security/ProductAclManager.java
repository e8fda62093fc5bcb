// Stand-in for the host's API ACL facade handed to products.
package com.pb.spectrum.api.security;

import java.util.Collection;

public interface ProductAclManager {
    int getPermissions(String entityType, String entityId);

    void setPermissions(Securable securable);

    void setPermissions(String sid, boolean principal, Collection<Ace> permissions);

    void setPermissions(String sid, boolean principal, String entityType, String entityId, int permissionMask);

    Collection<Ace> getPermissionOverrides(String sid, boolean principal);

    Collection<Ace> getPermissionOverrides(String sid, boolean principal, String entityType);

    Collection<ControlledEntity> getEntities(String entityType);
}
