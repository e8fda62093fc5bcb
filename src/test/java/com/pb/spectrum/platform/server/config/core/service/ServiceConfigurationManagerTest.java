/*
 * Tests service configuration from several sides. Services are added and removed together with
 * their logger, ACL entity and pool size, and a service stage registered in the stage registry
 * creates its service. Pool sizes follow the default until set, and they are read and written
 * through the service MBean. The tests also cover the option merger's modified flag, a failed save
 * of a service deleted meanwhile, and service logging. Most tests use the shared beans with unique
 * names, and the pool test restores the default and removes its services in a finally block.
 */
package com.pb.spectrum.platform.server.config.core.service;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.stage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.impl.ServiceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.service.impl.ServiceOptionMerger;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.service.ServicePersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ServiceConfigurationManagerTest {
    private final ServiceConfigurationManager services = ServerContext.bean("serviceConfigurationManager", ServiceConfigurationManager.class);
    private final ServiceRuntimePublisher runtime = ServerContext.bean("serviceRuntimePublisher", ServiceRuntimePublisher.class);

    @Test
    void aServiceIsAddedWithItsLoggerAclAndPoolSizeAndRemovedAgain() throws Exception {
        String name = unique("Geocode");
        // Adding a service also publishes it to the runtime and creates its logger and ACL entity,
        // all checked below.
        services.addService(new ServiceConfiguration(name), null);

        assertNotNull(services.getService(name));
        assertTrue(services.listServices().stream().anyMatch(s -> s.getName().equals(name)));
        // A new service without its own pool size gets 8, and the runtime is given the same value.
        assertEquals(8, services.getPoolSize(name));
        assertEquals(8, runtime.getPoolSizes().get(name));
        assertTrue(runtime.getUpdatedServices().contains(name));
        // The service's logger is named "com.g1.dcg.component." followed by the service name.
        assertNotNull(ServerContext.bean("loggingConfigurationManager", LoggingConfigurationManager.class)
                .getLoggingConfiguration("com.g1.dcg.component." + name));
        // The service shows up as an entity of ACL type "Platform.Service" under its own name.
        assertTrue(ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class).getEntities("Platform.Service")
                .stream().anyMatch(a -> a.getId().equals(name)));

        services.removeService(name);
        assertNull(services.getService(name));
        // After removal the pool size lookup gives null rather than a number.
        assertNull(services.getPoolSize(name));
        assertNull(ServerContext.bean("loggingConfigurationManager", LoggingConfigurationManager.class)
                .getLoggingConfiguration("com.g1.dcg.component." + name));
        // Setting a pool size on a service that no longer exists is refused with the not-found
        // exception.
        assertThrows(ServiceNotFoundConfigurationException.class, () -> services.setPoolSize(name, 3));
    }

    @Test
    void aServiceStageRegisteredInTheStageRegistryAddsItsServiceAndItsDeletionRemovesIt() throws Exception {
        StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
        StageMetadata stage = stage(unique("Lookup"), List.of("in"), List.of("out"), null);
        // Marking the stage as a service makes registration create a service of the same name.
        stage.setService(true);
        Option option = new Option("Country");
        option.setDefaultValue("US");
        stage.getStageInterface().getOptions().add(option);
        stages.registerStage(stage, false);
        // The option's default value "US" becomes the service's "Country" attribute.
        assertEquals("US", services.getService(stage.getName()).getAttributes().get("Country"));

        stages.unregisterStage(stage, true);
        // Unregistering the stage removes its service again.
        assertNull(services.getService(stage.getName()));
    }

    @Test
    void poolSizesFollowTheDefaultUntilSetAndAreReadAndSetOverJmx() throws Exception {
        String followed = unique("A");
        String own = unique("B");
        services.addService(new ServiceConfiguration(followed), null);
        services.addService(new ServiceConfiguration(own), null);
        // Only "own" gets an explicit size; "followed" keeps following the default.
        services.setPoolSize(own, 4);
        // The current default is saved so the finally block can restore it for other tests.
        int before = services.getDefaultDataflowPoolSize();
        try {
            services.setDefaultDataflowPoolSize(10);
            // Raising the default to 10 moves "followed" to 10, while "own" keeps 4, and the
            // runtime sees the same numbers.
            assertEquals(10, services.getPoolSize(followed));
            assertEquals(4, services.getPoolSize(own));
            assertEquals(10, runtime.getPoolSizes().get(followed));
            assertEquals(4, runtime.getPoolSizes().get(own));

            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName mbean = new ObjectName("com.pb.spectrum.platform.configuration:manager=ServiceConfigurationManager");
            assertEquals(10, server.getAttribute(mbean, "defaultDataflowPoolSize"));
            // The MBean reports the exhausted-pool action as the Block value.
            assertEquals(PoolExhaustedAction.Block.getValue(), server.getAttribute(mbean, "dataflowPoolExhaustedAction"));
            // Any attribute named after a service sets that service's pool size.
            server.setAttribute(mbean, new Attribute(followed, 6));
            assertEquals(6, services.getPoolSize(followed));
            assertEquals(6, runtime.getPoolSizes().get(followed));
            // The new size is also stored in the service's attributes as the string "6", under the
            // service's own name.
            assertEquals("6", services.getService(followed).getAttributes().get(followed));
            // Reading an attribute that names no service gives null instead of an error.
            assertNull(server.getAttribute(mbean, unique("unknown")));

            MBeanAttributeInfo[] attributes = server.getMBeanInfo(mbean).getAttributes();
            // The first two attributes are always the default pool size and the exhausted action.
            assertEquals(List.of("defaultDataflowPoolSize", "dataflowPoolExhaustedAction"),
                    Arrays.stream(attributes).limit(2).map(MBeanAttributeInfo::getName).toList());
            List<String> serviceNames = Arrays.stream(attributes).skip(2).map(MBeanAttributeInfo::getName).toList();
            // After the first two, the attributes are the service names in sorted order.
            assertEquals(serviceNames.stream().sorted().toList(), serviceNames);
            assertTrue(serviceNames.containsAll(List.of(followed, own)));
            // each attribute advertises the type of the value it answers with
            for (MBeanAttributeInfo attribute : attributes) {
                Object value = server.getAttribute(mbean, attribute.getName());
                assertEquals(attribute.getType(), value.getClass().getName(), attribute.getName());
            }
            // The MBean exposes no operations; invoke is refused.
            assertThrows(UnsupportedOperationException.class, () -> ((javax.management.DynamicMBean) ServerContext.get()
                    .getBean("serviceConfigurationMBean")).invoke("x", null, null));
        } finally {
            // Restores the default and removes both services, even when an assertion failed, since
            // the beans are shared.
            services.setDefaultDataflowPoolSize(before);
            services.removeService(followed);
            services.removeService(own);
        }
    }

    @Test
    void mergedOptionsAreReportedModifiedWhenTheyDifferFromTheSource() {
        Option a = new Option("a");
        a.getLegalValues().add(new LegalValue("x", "x", null));
        Option b = new Option("b");
        b.getLegalValues().add(new LegalValue("y", "y", null));
        ServiceConfiguration into = new ServiceConfiguration(unique("Into"));
        // The target holds a=x and b=y while the source holds the swapped values, so each option
        // differs from its source.
        into.getAttributes().putAll(Map.of("a", "x", "b", "y"));
        ServiceConfiguration from = new ServiceConfiguration(unique("From"));
        from.getAttributes().putAll(Map.of("a", "y", "b", "x"));
        // The merge reports a change, yet the target keeps its own a=x and b=y.
        assertTrue(new ServiceOptionMerger().merge(List.of(a, b), into, from));
        assertEquals(Map.of("a", "x", "b", "y"), into.getAttributes());
        // With the source now equal to the target, the same merge reports no change.
        from.getAttributes().putAll(Map.of("a", "x", "b", "y"));
        assertFalse(new ServiceOptionMerger().merge(List.of(a, b), into, from));
    }

    @Test
    void aFailedSaveOfAServiceDeletedMeanwhileIsReported() throws Exception {
        IllegalStateException failure = new IllegalStateException("store down");
        var store = new ServicePersistenceManager() {
            // When set, the next save deletes the stored record and then fails, which imitates the
            // service being removed while it is being saved.
            boolean failing;

            @Override
            public void save(ServiceConfiguration service) {
                if (failing) {
                    deleteById(service.getName());
                    throw failure;
                }
                super.save(service);
            }
        };
        // The manager is wired by hand with this store and a fresh runtime publisher, so the
        // shared beans are not touched.
        ServiceConfigurationManagerImpl manager = new ServiceConfigurationManagerImpl();
        manager.setServicePersistenceManager(store);
        manager.setPlatformMetadataConfigurationManager(ServerContext.bean("platformMetadataConfigurationManager", PlatformMetadataConfigurationManager.class));
        manager.setServiceRuntimePublisher(new ServiceRuntimePublisher());
        String name = unique("Gone");
        // The first save goes through, because failing is still false.
        store.save(new ServiceConfiguration(name));
        store.failing = true;
        ServiceConfiguration changed = new ServiceConfiguration(name);
        changed.getAttributes().put("Country", "DE");
        // The store's failure must come back as the cause of a service configuration exception.
        assertEquals(failure, assertThrows(ServiceConfigurationException.class, () -> manager.addOrUpdateService(changed, null)).getCause());
    }

    @Test
    void serviceLoggingIsSwitchedAndItsOldRecordsCleared() {
        ServiceLoggingConfigurationManager logging = ServerContext.bean("serviceLoggingConfigurationManager", ServiceLoggingConfigurationManager.class);
        logging.setEnabled(true);
        assertTrue(logging.isEnabled());
        logging.setEnabled(false);
        assertFalse(logging.isEnabled());

        // The provider's record list is changed directly, so the clear below is observed on the
        // same list.
        List<Date> records = ServerContext.bean("serviceLoggingTransactionProvider", ServiceLoggingTransactionProvider.class).getRecords();
        // A fixed epoch time of 1,500,000,000,000 ms lies in the past, while the recent record is
        // one day (86,400,000 ms) in the future.
        Date old = new Date(1_500_000_000_000L);
        Date recent = new Date(System.currentTimeMillis() + 86_400_000L);
        records.addAll(List.of(old, recent));
        // Clearing up to now drops the past record and keeps the one dated after the cut-off.
        logging.clear(new Date());
        assertFalse(records.contains(old));
        assertTrue(records.contains(recent));
    }
}
