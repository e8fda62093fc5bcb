// Stand-in for the host's API security facade handed to products.
package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.Set;

public interface ProductSecurityManager {
    void registerControlledEntityType(String type, ProductSecurityPermission... allowablePermissions);

    void unregisterControlledEntityType(String type) throws ProductSecurityException;

    void createControlledEntity(String type, String id);

    void createControlledEntity(String type, String id, String parentId);

    void createControlledEntity(String type, String id, boolean canHaveChildren);

    void createControlledEntity(String type, String id, String parentId, boolean canHaveChildren);

    void updateParent(String type, String id, String newParentId);

    void deleteControlledEntity(String type, String id);

    void deleteControlledEntities(String type, String id);

    void renameControlledEntity(String type, String id, String newId);

    void copyControlledEntity(String type, String id, String newId, String newParentId);

    void addRole(ProductSecurityRole role);

    void addRole(ProductSecurityRole role, boolean readOnly);

    void addUser(ProductSecurityUser user) throws ProductSecurityException;

    Collection<String> listRoles();

    boolean isRoleReadOnly(String role);

    boolean hasAnyRole(String... roles);

    Set<String> listUserRoles(String username) throws ProductSecurityException;

    void setUserRoles(String username, Set<String> roles) throws ProductSecurityException;

    boolean hasPermission(String id, String type, ProductSecurityPermission permission);

    void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever);

    void checkPermission(String id, String type, ProductSecurityPermission permission) throws ProductSecurityAccessDeniedException;

    String getCurrentLoggedInUsername();

    String getCurrentLoggedInToken();

    Collection<AccountInfo> listUsers();

    void login(String username, String password) throws ProductAuthenticationException;

    void changePassword(String username, String newPassword) throws ProductSecurityException;

    String getSystemToken();
}
