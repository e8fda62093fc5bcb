/*
 * Drives the access-control manager directly: registering entity types with their masks, building
 * trees of controlled entities, and creating security ids for principals and roles with default
 * masks. It also stores overrides for each id and answers permission checks for whoever is in the
 * Spring security context. Tests log in through the FlowFixtures helpers, and the after-each hook
 * clears that context so no identity carries into the next test. Types, entities and ids persist
 * in the shared context, so each test registers its own Demo types.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.loginWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider.Check;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class AclConfigurationManagerTest {
    private final AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Collects the entity ids of one type into a set, so assertions that use it cannot see
     * duplicates or order.
     */
    private Set<String> ids(String type) {
        return acl.getEntities(type).stream().map(ControlledEntity::getId).collect(Collectors.toSet());
    }

    @Test
    void typesAndEntities() {
        // Platform.Role is already registered by the started program with mask 15, and a new type
        // keeps the mask it is given.
        assertEquals(15, acl.getTypes().get("Platform.Role"));
        acl.registerType("Demo.Widget", 15, false);
        assertEquals(15, acl.getTypes().get("Demo.Widget"));

        acl.createAce("Demo.Widget", "w1");
        acl.createAce("Demo.Widget", "w2", "w1", true);
        // Creating w1 again must not throw; the set comparison cannot tell whether a second entry
        // appeared.
        acl.createAce("Demo.Widget", "w1");
        assertEquals(Set.of("w1", "w2"), ids("Demo.Widget"));
        assertTrue(acl.getEntities("Demo.Widget").stream().filter(e -> e.getId().equals("w2")).findFirst().get().isChildEntitiesAllowed());
        IllegalArgumentException noParent = assertThrows(IllegalArgumentException.class, () -> acl.createAce("Demo.Widget", "w3", "nope", false));
        assertEquals("No parent found with id=nope", noParent.getMessage());

        // w4 is copied from w2 with no parent, renamed to w5, and then hung under w2.
        acl.copyAce("Demo.Widget", "w2", "w4", null);
        acl.renameAce("Demo.Widget", "w4", "w5");
        acl.updateParent("Demo.Widget", "w5", "w2");
        assertEquals(Set.of("w1", "w2", "w5"), ids("Demo.Widget"));
        // Deleting w1 empties the type: w2 sits under w1 and w5 under w2, so the deletion takes
        // the whole subtree.
        acl.deleteAce("Demo.Widget", "w1");
        assertEquals(Set.of(), ids("Demo.Widget"));

        acl.unregisterType("Demo.Widget");
        assertFalse(acl.getTypes().containsKey("Demo.Widget"));
    }

    @Test
    void sidsAndRoleInheritance() {
        // After the name come whether the id is a principal and whether it is read-only, then the
        // default masks for each type. A role id also shows up as a Platform.Role entity.
        acl.createSid("ops", false, false, Map.of("Platform.Role", 1));
        assertTrue(acl.isExists("ops", false));
        assertFalse(acl.isExists("ops", true));
        assertFalse(acl.getSid("ops", false).isReadOnly());
        assertTrue(acl.listRoles().contains("ops"));
        assertTrue(acl.listSids(false).stream().anyMatch(s -> s.getId().getSidName().equals("ops")));
        assertTrue(ids("Platform.Role").contains("ops"));

        acl.createSid("audit", false, true, Map.of("Platform.Role", 2, "Platform.User", 1));
        // Worked trace: ops gives Platform.Role 1 and audit gives 2, which combine to 3. For
        // Platform.User, the role's own WRITE entry yields 2 rather than audit's inherited 1.
        acl.addRole(new ProductSecurityRole("ops2", List.of("ops", "audit"),
                Map.of("Platform.User", new ProductSecurityPermission[] {ProductSecurityPermission.WRITE})), false);
        assertEquals(Map.of("Platform.Role", 3, "Platform.User", 2), acl.getSidDefaults("ops2", false));
        assertTrue(acl.isRoleReadOnly("audit"));
        // An unknown role reads as not read-only instead of throwing.
        assertFalse(acl.isRoleReadOnly("ghost"));
        // The defaults of admin come from the started program, not from this test.
        assertEquals(16, acl.getSidDefaults("admin", false).get("Platform.Role"));

        acl.deleteSid("ops2", false);
        assertNull(acl.getSid("ops2", false));
        // After deletion, getSid returns null and the defaults come back as an empty map rather
        // than throwing.
        assertEquals(Map.of(), acl.getSidDefaults("ops2", false));
    }

    @Test
    void overridesMergeAndAreKeptPerSid() {
        acl.registerType("Demo.Gadget", 15, false);
        acl.createAce("Demo.Gadget", "g1", null, true);
        acl.createAce("Demo.Gadget", "g2");
        acl.createSid("olga", true, false, Map.of());
        login("admin");
        // The two g1 entries are merged into one with grant mask 5, and g1 keeps the child flag it
        // was given when created.
        acl.setOverrides("olga", true, List.of(new Ace("Demo.Gadget", "g1", 1, 0), new Ace("Demo.Gadget", "g1", 4, 0),
                new Ace("Demo.Gadget", "g2", 0, 2), new Ace("Platform.Role", "ops", 1, 0)));

        Collection<Ace> gadgets = acl.getOverrides("olga", true, "Demo.Gadget");
        assertEquals(2, gadgets.size());
        Ace g1 = gadgets.stream().filter(a -> a.getId().equals("g1")).findFirst().get();
        assertEquals(5, g1.getGrantMask());
        assertTrue(g1.isChildEntitiesAllowed());
        // Across all types, olga holds three overrides: g1, g2, and the Platform.Role entry for
        // ops.
        assertEquals(3, acl.getOverrides("olga", true).size());
        assertEquals(3, acl.getOverrides().stream().filter(o -> o.getSid().getSidName().equals("olga")).count());

        acl.deleteOverrides("olga", true);
        assertTrue(acl.getOverrides("olga", true).isEmpty());
        // Setting overrides for an id that does not exist fails, even with an empty list.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> acl.setOverrides("ghost", false, List.of()));
        assertEquals("Unable to find sid name=ghost, principal=false", unknown.getMessage());
    }

    @Test
    void permissionAnswersForTheCurrentUser() {
        acl.registerType("Demo.Sorter", 3, false);
        acl.registerType("Demo.Doc", 15, false);
        acl.createAce("Demo.Doc", "d1");
        acl.createAce("Demo.Doc", "d2");

        login("admin");
        // admin passes for any id and for a wildcard type.
        assertTrue(acl.hasPermission("any", "Demo.*", 1));
        assertTrue(acl.hasDefaultOrOverridePermission("Demo.Sorter", 2));

        loginWith("paul", "clerk");
        // paul holds the role clerk, but neither id exists yet, so every check fails.
        assertFalse(acl.hasPermission("d1", "Demo.Doc", 1));
        assertFalse(acl.hasDefaultOrOverridePermission("Demo.Sorter", 2));
        assertFalse(acl.hasPermission("d1", "Nothing.*", 1));

        acl.createSid("clerk", false, false, Map.of("Demo.Sorter", 2));
        // With the clerk default of 2 on Demo.Sorter, a wildcard-type check for 2 passes while a
        // check for 1 is refused.
        assertTrue(acl.hasDefaultOrOverridePermission("Demo.*", 2));
        assertFalse(acl.hasDefaultOrOverridePermission("Demo.Sorter", 1));

        acl.createSid("paul", true, false, Map.of());
        acl.setOverrides("paul", true, List.of(new Ace("Demo.Doc", "d1", 1, 0)));
        // Only grant 1 is set on d1, yet a check for mask 3 passes, so a partial match of the mask
        // is accepted here.
        assertTrue(acl.hasPermission("d1", "Demo.Doc", 3));
        assertTrue(acl.hasPermission("d1", "Demo.*", 1));
        assertFalse(acl.hasPermission("d2", "Demo.Doc", 1));
        // The type is matched here even though it is written in a different case.
        assertTrue(acl.hasDefaultOrOverridePermission("Demo.doc", 1));
        // hasAnyPermission passes when any one check passes, and fails on an empty list.
        assertTrue(acl.hasAnyPermission(List.of(new Check("d2", "Demo.Doc", 1), new Check("d1", "Demo.Doc", 1))));
        assertFalse(acl.hasAnyPermission(List.of()));
        assertEquals(Set.of("d1"), acl.getPermittedEntities(Set.of(new Check("d1", "Demo.Doc", 1), new Check("d2", "Demo.Doc", 1))));

        List<String> docs = new ArrayList<>(List.of("d1", "d2"));
        // Items are removed in place when the current user lacks READ on the id that the lambda
        // maps them to.
        acl.filterCollection(docs, "Demo.Doc", ProductSecurityPermission.READ, item -> (String) item);
        assertEquals(List.of("d1"), docs);
    }
}
