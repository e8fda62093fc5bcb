/*
 * Tests that exposing a flow version through the exposure manager is reported the same way by the
 * manager, the version history and the exposure utility, and that null arguments are refused. The
 * managers come from the server context by bean name, and each test works on a flow id it
 * generates itself. The main test commits two versions, exposes both in turn, checks that only the
 * later one counts as exposed, and then unexposes the entity.
 */
package com.pb.spectrum.platform.server.config.core.exposure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.versioning.TestFlowVersion;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionHistory;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ExposureConfigurationManagerTest {
    private final ExposureConfigurationManager exposure = ServerContext.bean("exposureConfigurationManager", ExposureConfigurationManager.class);
    private final ExposureUtility utility = ServerContext.bean("exposureUtility", ExposureUtility.class);
    private final VersionConfigurationManager versions = ServerContext.bean("versionConfigurationManager", VersionConfigurationManager.class);

    @Test
    void exposedVersionIsSetAndReadBack() throws Exception {
        // A random suffix gives this test a flow id of its own, so exposure records left by other
        // flows cannot affect its checks.
        String flow = "df-" + UUID.randomUUID();
        // commit returns the id of the version it stores. The test keeps both ids so it can tell
        // which version ends up exposed.
        String v1 = versions.commit(new TestFlowVersion(flow, EntityType.Dataflow), "v1", null);
        String v2 = versions.commit(new TestFlowVersion(flow, EntityType.Dataflow), "v2", null);
        // Committed versions alone do not make the entity exposed. Only an expose call does.
        assertFalse(exposure.isEntityExposed(flow, EntityType.Dataflow));

        exposure.expose(flow, EntityType.Dataflow, v1);
        // v1 is exposed first and v2 second. The checks below show that only v2 remains exposed,
        // so a later expose replaces the earlier one for the same id and type.
        exposure.expose(flow, EntityType.Dataflow, v2);
        assertTrue(exposure.isEntityExposed(flow, EntityType.Dataflow));
        // Exposure is kept per entity type: the same id looked up as a ProcessFlow counts as not
        // exposed.
        assertFalse(exposure.isEntityExposed(flow, EntityType.ProcessFlow));
        assertEquals(v2, exposure.getExposedEntity(flow, EntityType.Dataflow).getId());
        assertTrue(exposure.listExposedEntities(EntityType.Dataflow).stream().map(Version::getId).anyMatch(v2::equals));
        assertTrue(exposure.listExposedEntityDescriptors(EntityType.Dataflow).stream().anyMatch(d -> v2.equals(d.getVersionId())));
        // Exactly one history entry carries the exposed flag, and it belongs to v2. Exposing v2
        // therefore cleared the flag on v1.
        assertEquals(List.of(v2), versions.getVersionHistory(flow, EntityType.Dataflow).stream()
                .filter(VersionHistory::isExposed).map(VersionHistory::getVersionId).toList());

        FlowDescriptor descriptor = new FlowDescriptor(flow);
        // The utility reads the publish state for the descriptor's flow id under the given type
        // and writes it into the descriptor.
        utility.setPublishStateForFlowDescriptor(descriptor, EntityType.Dataflow);
        assertTrue(descriptor.isExposed());

        // After unexpose, getExposedEntity returns null instead of throwing. The descriptor keeps
        // its old flag until the utility is called again, which then sets it to false.
        exposure.unexpose(flow, EntityType.Dataflow);
        assertNull(exposure.getExposedEntity(flow, EntityType.Dataflow));
        utility.setPublishStateForFlowDescriptor(descriptor, EntityType.Dataflow);
        assertFalse(descriptor.isExposed());
    }

    @Test
    void missingArgumentsAreRefused() {
        // Each null argument is refused with IllegalArgumentException. For the ids the message
        // names the argument, while a null entity type gives a message in the form "Invalid
        // entityType: null".
        assertEquals("entityId cannot be null",
                assertThrows(IllegalArgumentException.class, () -> exposure.isEntityExposed(null, EntityType.Dataflow)).getMessage());
        assertEquals("versionId cannot be null",
                assertThrows(IllegalArgumentException.class, () -> exposure.expose("df", EntityType.Dataflow, null)).getMessage());
        assertEquals("Invalid entityType: null",
                assertThrows(IllegalArgumentException.class, () -> exposure.unexpose("df", null)).getMessage());
    }
}
