/*
 * Tests the resource connection manager: registering connection types, the ACL permissions users
 * get on them, and creating, updating and deleting connection definitions. A RecordingPersister
 * for the test factory name is registered once in a static block. Its static PERSISTED and REMOVED
 * lists collect name=password entries and names whenever the manager persists or removes a
 * definition. Each test logs in as admin first and clears the security context afterwards.
 * register creates a type with a random name, and password reads the password option back from a
 * definition.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.loginWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionInfo;
import com.pb.spectrum.platform.server.common.security.config.type.TypeMetadataService;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionSecurableType;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ReadOnlyResourceConnectionException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.metadata.impl.PlatformMetadataConfigurationManagerImpl;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;

class ResourceConnectionConfigurationManagerTest {
    static final String FACTORY = "Test.ConnectionFactory";
    /**
     * These lists are static and are never cleared, so they grow across tests; assertions
     * therefore use contains and containsAll rather than equality.
     */
    static final List<String> PERSISTED = new ArrayList<>();
    static final List<String> REMOVED = new ArrayList<>();

    /**
     * The annotation declares this persister for ResourceConnectionInfo entities under the FACTORY
     * name, the factory class that every type registered here uses.
     */
    @EntityMetadataPersister(entityClass = ResourceConnectionInfo.class, entityName = FACTORY)
    static class RecordingPersister implements MetadataPersister<ResourceConnectionInfo> {
        @Override
        public void persist(ResourceConnectionInfo info) {
            // Stores the password exactly as the manager hands it to persistence, so tests can see
            // which value was kept after an update.
            PERSISTED.add(info.getName() + "=" + info.getOptions().get("password"));
        }

        @Override
        public void remove(ResourceConnectionInfo info) {
            REMOVED.add(info.getName());
        }
    }

    static {
        // The static initializer runs once, when the class is initialized and before any instance
        // field lookup, so the persister is in place before the first definition is created.
        ServerContext.bean("platformMetadataConfigurationManager", PlatformMetadataConfigurationManagerImpl.class)
                .registerMetadataPersister(new RecordingPersister());
    }

    private final ResourceConnectionConfigurationManagerImpl connections =
            ServerContext.bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
    private final AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);
    private final TypeMetadataService types = ServerContext.bean("typeService", TypeMetadataService.class);

    @BeforeEach
    void logInAsAdmin() {
        login("admin");
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * A random type name keeps types from different tests apart in the shared context. The
     * returned type pairs FACTORY with that name for later lookups, and securityType may be null.
     */
    private ResourceConnectionType register(String securityType) {
        ResourceConnectionDescriptor descriptor = new ResourceConnectionDescriptor();
        descriptor.setConnectionName("type-" + UUID.randomUUID());
        descriptor.setConnectionFactoryClass(FACTORY);
        descriptor.setSecurityType(securityType);
        connections.registerResourceConnection(descriptor);
        return new ResourceConnectionType(FACTORY, descriptor.getConnectionName());
    }

    private static String password(ResourceConnectionDefinition definition) {
        // get() throws NoSuchElementException when the definition has no password option.
        return definition.getOptions().stream().filter(o -> o.getName().equals("password")).findFirst().get().getValue();
    }

    @Test
    void typesAreRegisteredListedWithTheirPermissionsAndUnregistered() throws Exception {
        // The same value 15 is expected for the two built-in types and for a type registered with
        // a null security type.
        assertEquals(15, types.getTypePermissions().get("Resource Connection.Data Source"));
        assertEquals(15, types.getTypePermissions().get("Resource Connection.Jdbc Driver"));
        ResourceConnectionType type = register(null);
        assertEquals(15, types.getTypePermissions().get("Resource Connection." + type.getName()));
        // Admin sees all six permissions on the new type.
        assertTrue(connections.getResourceConnectionSecurableTypes().stream().anyMatch(s -> s.getResourceConnectionType().equals(type)
                && s.getPermissions().equals(Set.of("READ", "WRITE", "CREATE", "DELETE", "ADMINISTRATION", "EXECUTE"))));
        // The manager is also reachable as an MBean on the platform MBean server. Its
        // getResourceConnectionTypes operation, invoked with no arguments, must include the new
        // type.
        ObjectName jmx = new ObjectName("com.pb.spectrum.platform.configuration:manager=ResourceConnectionConfigurationManager");
        assertTrue(((Set<?>) ManagementFactory.getPlatformMBeanServer().invoke(jmx, "getResourceConnectionTypes", null, null)).contains(type));

        String user = "rc-" + UUID.randomUUID();
        // A new sid holds value 1 on this type only; the assertion below shows that value
        // surfacing as READ alone.
        acl.createSid(user, true, false, Map.of("Resource Connection." + type.getName(), 1));
        loginWith(user);
        Set<ResourceConnectionSecurableType> readable = connections.getResourceConnectionSecurableTypes();
        assertTrue(readable.stream().anyMatch(s -> s.getResourceConnectionType().equals(type) && s.getPermissions().equals(Set.of("READ"))));
        // A type the user holds no entry for is left out of the list entirely, rather than listed
        // with no permissions.
        assertFalse(readable.stream().anyMatch(s -> s.getResourceConnectionType().getName().equals("pb.fileservers.ftp.name")));
        // A descriptor lookup the user holds no permission for throws AccessDeniedException.
        assertThrows(AccessDeniedException.class, () -> connections.getResourceConnectionDescriptor(new ResourceConnectionType(FACTORY, "other")));

        // Unregistering runs as admin again.
        logInAsAdmin();
        connections.unregisterResourceConnection(type);
        assertFalse(connections.getResourceConnectionSecurableTypes().stream().anyMatch(s -> s.getResourceConnectionType().equals(type)));
    }

    @Test
    void definitionsAreCreatedListedUpdatedAndDeletedWithThePersistersTold() throws Exception {
        // This type takes the Data Source security type; admin still sees all six permissions on
        // the stored definition below.
        ResourceConnectionType type = register("Resource Connection.Data Source");
        String first = "conn-" + UUID.randomUUID();
        String second = "conn-" + UUID.randomUUID();
        // There are two creation paths: from a type, name and option map, and from a full
        // definition with a null id. Both reach the persister.
        connections.createConnection(type, first, false, Map.<String, Serializable>of("host", "localhost", "password", "s3cret"));
        connections.createConnectionDefinition(new ResourceConnectionDefinition(null, second, false, type, Map.of("password", "pw2")));
        assertTrue(PERSISTED.containsAll(List.of(first + "=s3cret", second + "=pw2")));

        // Set.copyOf ignores the order in which the names are listed.
        assertEquals(Set.of(first, second), Set.copyOf(connections.listConnectionNamesByType(type.getName())));
        assertEquals(2, connections.listResourceConnectionDefinitionsTypeName(type.getName()).size());
        // Listing by factory covers every type under FACTORY, including those from other tests, so
        // only the presence of first is checked.
        assertTrue(connections.listResourceConnectionDefinitionsType(FACTORY).stream().anyMatch(d -> d.getName().equals(first)));
        ResourceConnectionDefinition stored = connections.getResourceConnectionDefinitionByName(type, first);
        assertEquals(Set.of("READ", "WRITE", "CREATE", "DELETE", "ADMINISTRATION", "EXECUTE"), stored.getSecurableType().getPermissions());
        // Lookup by factory and name finds the same stored definition as lookup by type and name.
        assertEquals(stored.getId(), connections.getResourceConnectionDefinitionsTypeByName(FACTORY, first).getId());

        // Every option changes: password becomes new-pw and every other option becomes db.local.
        stored.getOptions().forEach(o -> o.setValue(o.getName().equals("password") ? "new-pw" : "db.local"));
        connections.updateConnectionDefinition(stored);
        assertEquals("new-pw", password(connections.getResourceConnectionDefinitionByName(type, first)));
        assertTrue(PERSISTED.contains(first + "=new-pw"));

        connections.deleteConnectionDefinitionTypeName(first, type.getName());
        connections.deleteConnectionDefinitionType(second, FACTORY);
        // The two deletion paths, by type name and by factory, both notify the persister.
        assertTrue(REMOVED.containsAll(List.of(first, second)));
        assertTrue(connections.listConnectionNamesByType(type.getName()).isEmpty());
        // Looking up a deleted definition gives null instead of throwing.
        assertNull(connections.getResourceConnectionDefinitionByName(type, first));
    }

    @Test
    void aMaskedOrEmptyPasswordKeepsTheStoredOne() throws Exception {
        ResourceConnectionType type = register("Resource Connection.Data Source");
        String name = "masked-" + UUID.randomUUID();
        connections.createConnection(type, name, false, Map.<String, Serializable>of("password", "s3cret"));
        // Every option, password included, is set to the masked value. Both a run of asterisks and
        // an empty string leave the stored password s3cret.
        for (String masked : new String[] {"****", ""}) {
            ResourceConnectionDefinition stored = connections.getResourceConnectionDefinitionByName(type, name);
            stored.getOptions().forEach(o -> o.setValue(masked));
            connections.updateConnectionDefinition(stored);
            assertEquals("s3cret", password(connections.getResourceConnectionDefinitionByName(type, name)));
        }
    }

    @Test
    void aDuplicateNameOrAReadOnlyDeletionIsRefused() throws Exception {
        ResourceConnectionType type = register("Resource Connection.Data Source");
        String name = "fixed-" + UUID.randomUUID();
        // The definition is created read-only, so both deletion paths refuse it and it stays
        // listed.
        connections.createConnection(type, name, true, Map.of());
        assertThrows(DuplicateNameException.class, () -> connections.createConnection(type, name, false, Map.of()));
        assertThrows(ReadOnlyResourceConnectionException.class, () -> connections.deleteConnectionDefinitionType(name, FACTORY));
        assertThrows(ReadOnlyResourceConnectionException.class, () -> connections.deleteConnectionDefinitionTypeName(name, type.getName()));
        assertEquals(List.of(name), List.copyOf(connections.listConnectionNamesByType(type.getName())));

        String other = "other-" + UUID.randomUUID();
        connections.createConnection(type, other, false, Map.of());
        ResourceConnectionDefinition renamed = connections.getResourceConnectionDefinitionByName(type, other);
        // Renaming another definition to a taken name fails on update, just as it does on create.
        renamed.setName(name);
        assertThrows(DuplicateNameException.class, () -> connections.updateConnectionDefinition(renamed));
    }
}
