/*
 * Tests that the logging configuration manager keeps three places in step: its own store, the
 * JVM's java.util.logging loggers and the runtime publisher. The test publisher records every
 * configuration it is sent, and lastPublished reads the newest one. The tests check add, update
 * and remove, the work done by start, and how a publish failure is reported. The publisher is
 * swapped in the last test and put back in a finally block, because the manager bean is shared by
 * every test.
 */
package com.pb.spectrum.platform.server.config.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationNotFoundException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.config.core.logging.impl.LoggingConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.persistence.api.logging.LoggingPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimePublisher;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggingConfigurationManagerTest {
    private final LoggingConfigurationManagerImpl logging = ServerContext.bean("loggingConfigurationManager", LoggingConfigurationManagerImpl.class);
    private final LoggingRuntimePublisher publisher = ServerContext.bean("loggingRuntimePublisher", LoggingRuntimePublisher.class);
    private final AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);

    /**
     * Returns the most recent configuration sent to the runtime. If nothing has been published
     * yet, List.get(-1) throws.
     */
    private LoggingConfiguration lastPublished() {
        List<LoggingConfiguration> published = publisher.getPublished();
        return published.get(published.size() - 1);
    }

    @Test
    void loggersAreAddedUpdatedAndRemovedOnTheJvmAndTheRuntime() throws Exception {
        // A new logger starts at the level "DEFAULT" and is published at once. On the JVM its
        // level stays null, so it inherits from its parent.
        logging.addLoggingConfiguration("Geo", "lc.Geo");
        assertEquals("DEFAULT", logging.getLoggingConfiguration("lc.Geo").getLevel());
        assertEquals("lc.Geo", lastPublished().getLogName());
        assertNull(Logger.getLogger("lc.Geo").getLevel());

        // The same update is made twice, but the count rises by only one. An update that changes
        // nothing is not published again.
        int count = publisher.getPublished().size();
        logging.updateLoggingConfiguration(new LoggingConfiguration("lc.Geo", "Geo", "DEBUG"));
        logging.updateLoggingConfiguration(new LoggingConfiguration("lc.Geo", "Geo", "DEBUG"));
        assertEquals(count + 1, publisher.getPublished().size());
        assertEquals("DEBUG", lastPublished().getLevel());
        // The level name "DEBUG" is mapped to the JVM level FINE when it is applied.
        assertEquals(Level.FINE, Logger.getLogger("lc.Geo").getLevel());
        assertTrue(logging.listLoggingConfigurations().stream().anyMatch(c -> c.getLogName().equals("lc.Geo")));

        // After removal the manager no longer knows the name. The runtime is sent a configuration
        // with a null level, and the JVM logger goes back to inheriting.
        logging.removeLoggingConfiguration("lc.Geo");
        assertNull(logging.getLoggingConfiguration("lc.Geo"));
        assertNull(lastPublished().getLevel());
        assertNull(Logger.getLogger("lc.Geo").getLevel());

        // Updating a name that was never added throws the not-found subtype, and its message names
        // the logger.
        LoggingConfigurationNotFoundException e = assertThrows(LoggingConfigurationNotFoundException.class,
                () -> logging.updateLoggingConfiguration(new LoggingConfiguration("lc.Ghost", "Ghost", "INFO")));
        assertEquals("No LoggingConfiguration exists for name: lc.Ghost", e.getMessage());
    }

    @Test
    void startRegistersTheAclEntryAndAppliesStoredConfigurations() {
        // The "log" entity under "Platform.Logging" is already present, so the manager registered
        // it with the ACL during startup.
        assertTrue(acl.getEntities("Platform.Logging").stream().map(ControlledEntity::getId).anyMatch("log"::equals));
        // The configuration is written straight to persistence, bypassing the manager. Calling
        // start must then read it back and apply it to the JVM, where WARN becomes WARNING.
        ServerContext.bean("loggingPersistenceManager", LoggingPersistenceManager.class).save(new LoggingConfiguration("lc.Stored", "Stored", "WARN"));
        logging.start();
        assertEquals(Level.WARNING, Logger.getLogger("lc.Stored").getLevel());
    }

    @Test
    void aFailedPublishIsReportedByAdd() throws Exception {
        // The failing publisher throws the checked LoggingRuntimeException for every logger except
        // lc.Switch, which gets an unchecked IllegalStateException. The add must wrap both kinds
        // as LoggingConfigurationException.
        logging.setLoggingRuntimePublisher(new LoggingRuntimePublisher() {
            @Override
            public void changeLoggingConfiguration(LoggingConfiguration config) throws LoggingRuntimeException {
                if (config.getLogName().equals("lc.Switch")) {
                    throw new IllegalStateException("runtime down");
                }
                throw new LoggingRuntimeException("runtime down");
            }
        });
        // The finally block restores the recording publisher and removes both names, whatever the
        // adds left behind. This keeps later tests that share the bean from seeing the failing
        // publisher.
        try {
            LoggingConfigurationException e = assertThrows(LoggingConfigurationException.class,
                    () -> logging.addLoggingConfiguration("Router", "lc.Router"));
            assertInstanceOf(LoggingRuntimeException.class, e.getCause());
            e = assertThrows(LoggingConfigurationException.class, () -> logging.addLoggingConfiguration("Switch", "lc.Switch"));
            assertInstanceOf(IllegalStateException.class, e.getCause());
        } finally {
            logging.setLoggingRuntimePublisher(publisher);
            logging.removeLoggingConfiguration("lc.Router");
            logging.removeLoggingConfiguration("lc.Switch");
        }
    }
}
