/*
 * Follows root directories, which are named server paths, from the configuration manager to the
 * runtime and to the access-control list. Creating a directory mounts it in the runtime and adds
 * an ACL entity of type "Platform.Server Directory" whose id is the directory name. Updating
 * changes the stored path, and deleting unmounts the directory and drops its ACL entity. A
 * mounts-enabled flag is pushed to the runtime, and the manager reports mounted directories only
 * while the flag is on.
 */
package com.pb.spectrum.platform.server.config.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.system.DuplicateRootDirectoryException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.runtime.api.system.LocalSystemRuntimeProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LocalSystemConfigurationManagerTest {
    private final LocalSystemConfigurationManagerImpl system = ServerContext.bean("localSystemConfigurationManager", LocalSystemConfigurationManagerImpl.class);
    private final LocalSystemRuntimeProvider runtime = ServerContext.bean("localSystemRuntimeProvider", LocalSystemRuntimeProvider.class);
    private final AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);

    /**
     * Names are sorted so that comparisons do not depend on the order the runtime returns them in.
     */
    private List<String> mounted() {
        return runtime.getMountedDirectories().stream().map(RootDirectory::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void rootDirectoriesReachTheRuntime() throws Exception {
        system.createLocalSystemRootDirectory(new RootDirectory("data", "/tmp/data"));
        system.createLocalSystemRootDirectory(new RootDirectory("logs", "/tmp/logs"));
        system.createLocalSystemRootDirectory(new RootDirectory("out", "/tmp/out"));
        assertEquals(List.of("data", "logs", "out"), mounted());
        assertTrue(acl.getEntities("Platform.Server Directory").stream().map(ControlledEntity::getId).anyMatch("logs"::equals));
        // A second directory named "data" is refused even with a different path, so names must be
        // unique.
        assertThrows(DuplicateRootDirectoryException.class, () -> system.createLocalSystemRootDirectory(new RootDirectory("data", "/elsewhere")));

        RootDirectory data = system.getLocalSystemRootDirectory("data");
        data.setPath("/tmp/data2");
        // The fetched object is changed and passed back; the read-back shows the new path.
        system.updateLocalSystemRootDirectory(data);
        assertEquals("/tmp/data2", system.getLocalSystemRootDirectory("data").getPath());
        assertEquals(3, system.getLocalSystemRootDirectories().size());

        system.deleteLocalSystemRootDirectoryById(data.getId());
        // "ghost" does not exist, yet the call still deletes "logs" and throws nothing.
        system.deleteLocalSystemRootDirectories(List.of("logs", "ghost"));
        assertNull(system.getLocalSystemRootDirectory("data"));
        assertEquals(List.of("out"), mounted());
        assertFalse(acl.getEntities("Platform.Server Directory").stream().map(ControlledEntity::getId).anyMatch("logs"::equals));

        // While mounts are disabled the manager returns null, not an empty list; once enabled, it
        // lists the one remaining directory.
        assertNull(system.getMountedRootDirectories());
        system.setMountsEnabled(true);
        assertTrue(runtime.isMountsEnabled());
        assertEquals(1, system.getMountedRootDirectories().size());
        system.setMountsEnabled(false);
        assertFalse(runtime.isMountsEnabled());
    }
}
