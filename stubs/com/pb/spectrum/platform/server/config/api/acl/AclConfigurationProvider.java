// Stand-in for the host's ACL configuration API.
package com.pb.spectrum.platform.server.config.api.acl;

import com.pb.spectrum.api.security.ProductSecurityRole;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface AclConfigurationProvider {
    /** One permission question: a mask on an entity of a type. */
    final class Check implements Serializable {
        private final String id;
        private final String type;
        private final int permission;

        public Check(String id, String type, int permission) {
            this.id = id;
            this.type = type;
            this.permission = permission;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public int getPermission() {
            return permission;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Check && ((Check) o).permission == permission && Objects.equals(((Check) o).id, id)
                    && Objects.equals(((Check) o).type, type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, type, permission);
        }
    }

    void createAce(String type, String id);

    void createAce(String type, String id, String parentId, boolean canHaveChildren);

    void updateParent(String type, String id, String newParentId);

    void renameAce(String type, String id, String newId);

    void copyAce(String type, String id, String newId, String newParentId);

    void deleteAce(String type, String id);

    void deleteAces(String type, String id);

    void setSidDefaults(String name, boolean principal, String type, int permissionBitmask);

    void addRole(ProductSecurityRole role, boolean readOnly);

    Collection<String> listRoles();

    boolean isRoleReadOnly(String role);

    void registerType(String type, int availableBitmaskPermissions, boolean readOnly);

    void unregisterType(String type);

    boolean hasPermission(String id, String type, int permission);

    boolean hasAnyPermission(List<Check> checks);

    Set<String> getPermittedEntities(Set<Check> checks);
}
