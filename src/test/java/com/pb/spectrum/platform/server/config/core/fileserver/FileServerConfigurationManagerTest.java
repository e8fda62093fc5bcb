/*
 * Tests the file server connection manager, which keeps each file server connection as a resource
 * connection definition under one factory class. Every test runs logged in as admin, and the
 * security context is cleared afterwards. The tests cover the types and read-only built-ins
 * registered at start, adding, reading, updating, listing and deleting connections by name, and
 * the refusal of duplicate names, malformed URLs and deletion of a built-in.
 */
package com.pb.spectrum.platform.server.config.core.fileserver;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.connection.impl.ReadOnlyResourceConnectionException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.fileserver.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.fileserver.impl.FileServerConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;

import java.net.MalformedURLException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class FileServerConfigurationManagerTest {
    /**
     * File server definitions of every type share this factory class name. Filtering registered
     * connections by it picks out the file server entries from other kinds of resource connection.
     */
    static final String FACTORY = FileServerResourceConnectionFactory.class.getName();
    /**
     * These are the three connection names registered at start. esclient and file are read-only
     * built-ins, and ftp is the type that user connections in these tests use.
     */
    static final String ESCLIENT = "pb.fileservers.esclient.name";
    static final String FILE = "pb.fileservers.file.name";
    static final String FTP = "pb.fileservers.ftp.name";

    private final FileServerConfigurationManagerImpl fileServers =
            ServerContext.bean("fileServerConfigurationManager", FileServerConfigurationManagerImpl.class);
    private final ResourceConnectionConfigurationManagerImpl connections =
            ServerContext.bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);

    /**
     * Logging in before each test makes every manager call below run as admin. Clearing the
     * context afterwards keeps that login from carrying over to later code on the same thread.
     */
    @BeforeEach
    void logInAsAdmin() {
        login("admin");
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void startRegistersTheFileServerTypesAndTheBuiltInReadOnlyDefinitions() throws Exception {
        // After sorting, the names compare in the order esclient, file, ftp.
        List<String> registered = connections.getRegisteredResourceConnections().stream()
                .filter(d -> d.getConnectionFactoryClass().equals(FACTORY)).map(d -> d.getConnectionName()).sorted().collect(Collectors.toList());
        assertEquals(List.of(ESCLIENT, FILE, FTP), registered);
        // The ftp type is offered among the connection types but the file type is not, even though
        // both are registered under the factory.
        assertTrue(connections.getResourceConnectionTypes().contains(new ResourceConnectionType(FACTORY, FTP)));
        assertFalse(connections.getResourceConnectionTypes().contains(new ResourceConnectionType(FACTORY, FILE)));
        for (String builtIn : new String[] {ESCLIENT, FILE}) {
            // Each built-in definition is looked up under a type and a name that are the same
            // string, and each is flagged read-only.
            assertTrue(connections.getResourceConnectionDefinitionByName(new ResourceConnectionType(FACTORY, builtIn), builtIn).getReadOnly());
        }
    }

    @Test
    void connectionsAreAddedReadUpdatedListedAndDeleted() throws Exception {
        // Random names keep these connections apart from those made by other tests.
        String first = "ftp-" + UUID.randomUUID();
        String second = "ftp-" + UUID.randomUUID();
        // A connection is added once through the name-and-URL overload and once through a
        // connection object. Both are then read back by name.
        fileServers.addFileServerConnection(first, "ftp://localhost/pub");
        fileServers.addFileServerConnection(new FileServerConnection(second, "ftp://localhost/in"));
        assertTrue(fileServers.getAllFileServerConnections().stream().anyMatch(c -> c.getName().equals(second) && c.getUrl().equals("ftp://localhost/in")));
        FileServerConnection stored = fileServers.getFileServerConnection(first);
        assertEquals("ftp://localhost/pub", stored.getUrl());

        // The update carries the id of the stored connection, so it changes that record's URL in
        // place instead of adding a second connection with the same name.
        fileServers.updateFileServerConnection(new FileServerConnection(stored.getId(), first, "ftp://localhost/out"));
        assertEquals("ftp://localhost/out", fileServers.getFileServerConnection(first).getUrl());
        // These lookups use names that were never added. "localhost" gives a connection named
        // localhost, and the empty string gives one whose URL is "file:/".
        assertEquals("localhost", fileServers.getFileServerConnection("localhost").getName());
        assertEquals("file:/", fileServers.getFileServerConnection("").getUrl());

        fileServers.deleteFileServerConnection(first);
        fileServers.deleteFileServerConnection(second);
        // A deleted name, unlike the lookups just above, comes back as null.
        assertNull(fileServers.getFileServerConnection(first));
        assertFalse(fileServers.getAllFileServerConnections().stream().anyMatch(c -> c.getName().equals(second)));
    }

    @Test
    void aDuplicateABadUrlOrABuiltInDeletionIsRefused() throws Exception {
        String name = "ftp-" + UUID.randomUUID();
        fileServers.addFileServerConnection(name, "ftp://localhost/pub");
        // A second add under an existing name is refused with DuplicateNameException, whose
        // message gives the name in square brackets.
        assertEquals("File server connection with name [" + name + "] already exists",
                assertThrows(DuplicateNameException.class, () -> fileServers.addFileServerConnection(name, "ftp://localhost/other")).getMessage());
        // The URL is checked on add. "not a url" makes the call throw MalformedURLException
        // itself, not wrapped in another exception.
        assertThrows(MalformedURLException.class, () -> fileServers.addFileServerConnection("bad-" + UUID.randomUUID(), "not a url"));
        // Deleting the esclient built-in fails with FileServerConfigurationException wrapping
        // ReadOnlyResourceConnectionException. The check after it shows the definition is still
        // there and still read-only.
        FileServerConfigurationException failure = assertThrows(FileServerConfigurationException.class, () -> fileServers.deleteFileServerConnection(ESCLIENT));
        assertInstanceOf(ReadOnlyResourceConnectionException.class, failure.getCause());
        assertTrue(connections.getResourceConnectionDefinitionByName(new ResourceConnectionType(FACTORY, ESCLIENT), ESCLIENT).getReadOnly());
    }
}
