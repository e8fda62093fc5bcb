/*
 * Checks version commits for flows: what a stored version records, renaming and re-commenting,
 * removal, history order per entity type, and refusals of bad input. Flow ids carry a random UUID,
 * so each test starts from an empty history for its flow. The security context is cleared after
 * each test.
 */
package com.pb.spectrum.platform.server.config.core.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class VersionConfigurationManagerTest {
    private final VersionConfigurationManager versions = ServerContext.bean("versionConfigurationManager", VersionConfigurationManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void committedVersionIsReadRenamedAndRemoved() throws Exception {
        // The test expects createdBy to be "admin" on both the version and its history entry, so
        // it sets an admin authentication before committing.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "x"));
        String flow = "PF-" + UUID.randomUUID();
        String id = versions.commit(new TestFlowVersion(flow, EntityType.ProcessFlow), "v1", "first");

        Version stored = versions.getVersion(id);
        assertEquals(flow, stored.getEntityId());
        assertEquals("admin", stored.getCreatedBy());
        assertNotNull(stored.getCreatedDate());
        VersionHistory entry = versions.getVersionHistory(flow, EntityType.ProcessFlow).get(0);
        // The four history fields are compared as one list, so a mismatch shows all of them at
        // once.
        assertEquals(List.of(id, "v1", "first", "admin"), List.of(entry.getVersionId(), entry.getName(), entry.getComment(), entry.getCreatedBy()));

        // update changes both the name and the comment while keeping the same version id.
        versions.update(id, "v1b", "second");
        assertEquals("v1b", versions.getVersionHistory(flow, EntityType.ProcessFlow).get(0).getName());
        assertEquals("second", versions.getVersion(id).getVersionComment());

        versions.removeVersion(id);
        assertTrue(versions.getVersionHistory(flow, EntityType.ProcessFlow).isEmpty());
    }

    @Test
    void historyIsOrderedByCommitTimeAndKeptPerEntityType() throws Exception {
        // Twenty commits, v0 to v19, must come back from the Dataflow history in commit order.
        // Sorting them as strings would put v10 before v2, so a wrong order would show. The extra
        // ProcessFlow commit under the same id must not appear in the Dataflow history.
        String flow = "DF-" + UUID.randomUUID();
        List<String> names = IntStream.range(0, 20).mapToObj(i -> "v" + i).toList();
        for (String name : names) {
            versions.commit(new TestFlowVersion(flow, EntityType.Dataflow), name, null);
        }
        versions.commit(new TestFlowVersion(flow, EntityType.ProcessFlow), "other", null);

        assertEquals(names,
                versions.getVersionHistory(flow, EntityType.Dataflow).stream().map(VersionHistory::getName).toList());
    }

    @Test
    void blankNamesAndUnknownVersionsAreRefused() throws Exception {
        // The refusals are a whitespace-only name on update, an unknown id on update and on
        // remove, and a null name on commit. The stored name stays v1 after the failed update. The
        // two unknown-id cases throw different exception types with the same message.
        String id = versions.commit(new TestFlowVersion("PF-" + UUID.randomUUID(), EntityType.ProcessFlow), "v1", null);
        assertEquals("Cannot update name with an empty value",
                assertThrows(VersionConfigurationException.class, () -> versions.update(id, "  ", "c")).getMessage());
        assertEquals("Version not found on the system",
                assertThrows(VersionConfigurationException.class, () -> versions.update("nope", "n", "c")).getMessage());
        assertEquals("Version name cannot be null",
                assertThrows(IllegalArgumentException.class,
                        () -> versions.commit(new TestFlowVersion("x", EntityType.ProcessFlow), null, "c")).getMessage());
        assertEquals("v1", versions.getVersion(id).getVersionName());
        assertEquals("Version not found on the system",
                assertThrows(IllegalStateException.class, () -> versions.removeVersion("nope")).getMessage());
    }
}
