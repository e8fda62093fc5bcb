/*
 * Tests two product-facing facades over the same access-control and account data. The product
 * security manager registers types and entities, adds roles and users, logs in, and checks
 * permissions for the current user. The product ACL manager reads and writes permission masks for
 * each security id. Both write to the data behind the access-control manager, so results are also
 * checked through that manager. Logging in through the security facade sets the current user,
 * which later calls without an explicit id use, and the after-each hook clears that context.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import static com.pb.spectrum.api.security.ProductSecurityPermission.READ;
import static com.pb.spectrum.api.security.ProductSecurityPermission.WRITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.ControlledEntity;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.api.security.ProductSecurityUser;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductAclConfigurationManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class ProductSecurityFacadesTest {
    private final ProductSecurityManager security = ServerContext.bean("productSecurityConfigurationManager", ProductSecurityManager.class);
    private final ProductAclConfigurationManager productAcl = ServerContext.bean("productAclConfigurationManager", ProductAclConfigurationManager.class);
    private final AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void productSecurityFacade() throws Exception {
        security.registerControlledEntityType("Demo.Report", READ, WRITE);
        // Registering with READ and WRITE gives the type mask 3 in the access-control manager.
        assertEquals(3, acl.getTypes().get("Demo.Report"));
        security.createControlledEntity("Demo.Report", "r1", true);
        // r2 goes under r1, is renamed r3 and keeps that parent. r4 is copied from r3 under r1 and
        // then deleted, leaving r1 and r3.
        security.createControlledEntity("Demo.Report", "r2", "r1");
        security.renameControlledEntity("Demo.Report", "r2", "r3");
        security.copyControlledEntity("Demo.Report", "r3", "r4", "r1");
        security.deleteControlledEntity("Demo.Report", "r4");
        assertEquals(Set.of("r1", "r3"), new HashSet<>(acl.getEntities("Demo.Report").stream().map(e -> e.getId()).toList()));

        security.addRole(new ProductSecurityRole("reporter", null, Map.of("Demo.Report", new ProductSecurityPermission[] {READ})));
        // A role added through this facade is read-only, unlike one added to the access-control
        // manager with false.
        assertTrue(security.isRoleReadOnly("reporter"));
        assertTrue(security.listRoles().contains("reporter"));
        security.addUser(new ProductSecurityUser("rita", "Passw0rd!x", "desc", "rita@example.org", Set.of("clerk")));
        // Setting roles replaces clerk, given at creation, instead of adding to it.
        security.setUserRoles("rita", Set.of("reporter"));
        assertEquals(Set.of("reporter"), security.listUserRoles("rita"));
        assertThrows(ProductSecurityException.class, () -> security.listUserRoles("ghost"));
        assertTrue(security.listUsers().stream().anyMatch(u -> u.getName().equals("rita") && u.getEmailAddress().equals("rita@example.org")));

        // A wrong password fails without logging rita in; the correct one then sets the current
        // user and token.
        assertThrows(ProductAuthenticationException.class, () -> security.login("rita", "wrong"));
        security.login("rita", "Passw0rd!x");
        assertEquals("rita", security.getCurrentLoggedInUsername());
        assertNotNull(security.getCurrentLoggedInToken());
        assertTrue(security.hasAnyRole("reporter", "other"));
        // READ comes from the defaults of the reporter role, with no override on r1, and it passes
        // for the wildcard type too.
        assertTrue(security.hasPermission("r1", "Demo.Report", READ));
        assertTrue(security.hasPermission("r1", "Demo.*", READ));
        security.checkPermission("r1", "Demo.Report", READ);
        // WRITE is missing, so checkPermission throws, and its message names the user.
        ProductSecurityAccessDeniedException denied = assertThrows(ProductSecurityAccessDeniedException.class,
                () -> security.checkPermission("r1", "Demo.Report", WRITE));
        assertTrue(denied.getMessage().contains("rita"));

        security.changePassword("rita", "N3w!Passw0rd");
        security.login("rita", "N3w!Passw0rd");
        // After the change, the old password no longer logs in.
        assertThrows(ProductAuthenticationException.class, () -> security.login("rita", "Passw0rd!x"));
    }

    @Test
    void productAclFacade() throws Exception {
        security.registerControlledEntityType("Demo.Sheet", READ, WRITE);
        security.createControlledEntity("Demo.Sheet", "s1");
        security.createControlledEntity("Demo.Sheet", "s2");
        security.addUser(new ProductSecurityUser("sam", "Passw0rd!x", "desc", null, Set.of("clerk")));
        // Overrides are attached to a security id, and setting them for an unknown id is refused,
        // so sam gets a principal id with no defaults first.
        acl.createSid("sam", true, false, Map.of());

        productAcl.setPermissions("sam", true, "Demo.Sheet", "s1", 3);
        // A mask of 0 is stored as an override with grant 0 and deny mask 63, not as the absence
        // of an override.
        productAcl.setPermissions("sam", true, "Demo.Sheet", "s2", 0);
        Ace s2 = productAcl.getPermissionOverrides("sam", true, "Demo.Sheet").stream().filter(a -> a.getId().equals("s2")).findFirst().get();
        assertEquals(0, s2.getGrantMask());
        assertEquals(63, s2.getDenyMask());
        assertEquals(2, productAcl.getPermissionOverrides("sam", true).size());
        assertEquals(3, productAcl.getPermissions("sam", true, "Demo.Sheet", "s1"));
        assertEquals(0, productAcl.getPermissions("sam", true, "Demo.Sheet", "s2"));
        // An unknown id throws, while system reads 63 with no override stored.
        assertThrows(Exception.class, () -> productAcl.getPermissions("nobody", true, "Demo.Sheet", "s1"));
        assertEquals(63, productAcl.getPermissions("system", true, "Demo.Sheet", "s1"));

        // The list form replaces all of sam's overrides: the entry for s1 is dropped, as the last
        // assertion checks, and s2 now grants 1.
        productAcl.setPermissions("sam", true, List.of(new Ace("Demo.Sheet", "s2", 1, 0)));
        security.login("sam", "Passw0rd!x");
        // Without an id, the lookup is for the logged-in user, sam.
        assertEquals(1, productAcl.getPermissions("Demo.Sheet", "s2"));
        assertEquals(Set.of("s1", "s2"), new HashSet<>(productAcl.getEntities("Demo.Sheet").stream().map(ControlledEntity::getId).toList()));

        Set<String> reported = new HashSet<>();
        // The facade works out the current user's permissions on the entity that the securable
        // names and hands them back as permission names, so grant 1 on s2 comes back as READ.
        productAcl.setPermissions(new Securable() {
            public String getType() {
                return "Demo.Sheet";
            }

            public Object getIdentifier() {
                return "s2";
            }

            public void setPermissions(Set<String> permissions) {
                reported.addAll(permissions);
            }
        });
        assertEquals(Set.of("READ"), reported);
        assertFalse(productAcl.getPermissionOverrides("sam", true).stream().anyMatch(a -> a.getId().equals("s1")));
    }
}
