/*
 * Checks what the platform configuration manager reports about the running server. The single test
 * registers a service stage and a product resource module with one configuration, then reads the
 * version groups, the product resource group, the gateway settings and the PlatformInfo view of
 * the same bean. A random UUID suffix keeps the registered names apart from anything else in the
 * shared server context. The security context is cleared after each test so the admin login does
 * not carry over.
 */
package com.pb.spectrum.platform.server.config.core.platform;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.config.api.platform.PlatformGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.platform.impl.PlatformConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class PlatformConfigurationManagerTest {
    /**
     * The implementation type is taken so the same object can be used both as the manager and,
     * below, as a PlatformInfo.
     */
    private final PlatformConfigurationManagerImpl platform = ServerContext.bean("platformConfigurationManager", PlatformConfigurationManagerImpl.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Returns the first entry of a group with the given name, or null. A missing entry therefore
     * fails the test with a NullPointerException where its version or attributes are read.
     */
    private static VersionInfo entry(VersionGroup group, String name) {
        return group.getVersionInfos().stream().filter(v -> name.equals(v.getName())).findFirst().orElse(null);
    }

    @Test
    void versionGroupsGatewayAndPlatformInformationDescribeThisServer() throws Exception {
        login("admin");
        String id = UUID.randomUUID().toString();
        StageMetadata service = new StageMetadata();
        service.setName("Geo" + id);
        // Marked as a service so that it is listed under Service Information, which the assertion
        // on group index 2 relies on.
        service.setService(true);
        service.setVersion(new Version("1.0"));
        service.setStageInterface(new StageInterface(List.of(), List.of()));
        ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class).registerStage(service, false);
        ProductResourceConfigurationManager resources = ServerContext.bean("productResourceConfigurationManager", ProductResourceConfigurationManager.class);
        // The module registered here appears in the product resource group, and its one
        // configuration reports its version as N/A.
        resources.register(new ProductResourceModule("db", "DB" + id, false, 0, 0, 0, null, null, null, 30, new ProductResourceProduct("P" + id, "P")));
        resources.create(new ProductResourceConfiguration("P" + id, null, "db", null, "one", Map.of(), 1, false, 0, 0, null, null, null, 30));

        List<VersionGroup> groups = platform.getVersionGroups();
        // The groups come in this fixed order, so the assertions below address them by index.
        assertEquals(List.of("Server Information", "System Information", "Service Information", "Component Information"),
                groups.stream().map(VersionGroup::getLabel).toList());
        assertEquals("1.0-SNAPSHOT", entry(groups.get(0), "Server").getVersion());
        assertEquals(System.getProperty("java.version"), entry(groups.get(1), "Java").getVersion());
        assertEquals(System.getProperty("os.name"), entry(groups.get(1), "OS").getAttributes().get("OS Name"));
        assertEquals("1.0", entry(groups.get(2), "Geo" + id).getVersion());
        assertEquals(List.of("N/A"), entry(platform.getProductResourceGroup(), "DB" + id).getVersionInfos().stream().map(VersionInfo::getVersion).toList());

        PlatformGatewayConfiguration gateway = platform.getPlatformGatewayConfiguration();
        // All three gateway hosts resolve to localhost on this test server, and the gateway's
        // runtime port matches the one the platform itself reports.
        assertEquals(List.of("localhost", "localhost", "localhost"), List.of(gateway.getConfigurationHost(), gateway.getTransactionHost(), gateway.getRuntimeHost()));
        assertEquals(platform.getRuntimePort(), gateway.getRuntimePort());
        assertEquals("localhost", platform.getRuntimeHostname());
        assertEquals("localhost", platform.getClusterInfo().getConfigurationAddress());

        // The same bean answers as PlatformInfo; these values describe one non-clustered instance
        // with an empty seed list.
        PlatformInfo info = platform;
        assertEquals("localhost-configuration", info.getInstanceIdentifier());
        assertEquals("http://localhost:8080", info.getBaseUrl());
        assertEquals("http://localhost:8080", info.getAgentUrl());
        assertFalse(info.isClusterEnabled());
        assertEquals(List.of(), info.getClusterSeeds());
    }
}
