/*
 * Stores logging configurations through a persistence manager, sets each one's level on a local
 * LogManager, and publishes every add, update or remove to the runtime through
 * LoggingRuntimePublisher. start() must run after the three setters: it registers the
 * Platform.Logging ACL type and the "log" entry that the permission checks here refer to, then
 * applies every stored configuration. Each mutating method follows the same order: look up by log
 * name, persist, apply locally, then publish, wrapping a publishing failure in
 * LoggingConfigurationException. A persisted flag controls whether the last read record is logged
 * when a stage fails.
 */
package com.pb.spectrum.platform.server.config.core.logging.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.logging.LogManager;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationNotFoundException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.logging.LoggingPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimePublisher;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * The implementation of <code>LoggingConfigurationManager</code>. Creates, updates and deletes logging configurations. <br>
 * It applies all stored logging configurations at start.<br>
 * <br>
 * <code>LoggingConfigurationManager</code> delegates changes to runtime by publishing them through <code>LoggingRuntimePublisher</code>
 * <br>
 * <br>
 * <code>LoggingConfigurationManager</code> is exposed over JMX.
 * It is transactional and ACL protected for remote access
 *
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=LoggingConfigurationManager", description = "Logging Configuration Manager")
@PersistentManager(persistName = "LoggingConfigurationManager")
public class LoggingConfigurationManagerImpl implements LoggingConfigurationManager {
    private static final Log log = LogFactory.getLog(LoggingConfigurationManager.class);

    /**
     * Fixed value returned by getEventLogPath; it is not read from any configuration.
     */
    private static final String EVENT_LOG_PATH = "managers/PlatformConfiguration/log";
    private LoggingPersistenceManager loggingPersistenceManager;
    private AclConfigurationManager aclConfigurationManager;
    private LoggingRuntimePublisher loggingRuntimePublisher;
    /**
     * Each manager instance owns its own LogManager, and levels reach it only through
     * applyLoggingConfiguration.
     */
    private final LogManager logManager = new LogManager();

    /**
     * Persisted by the persistent-manager framework and exposed as a JMX attribute; false until it
     * is set.
     */
    @PersistentAttribute
    private boolean logLastRecordReadOnError = false;

    public void setLoggingPersistenceManager(LoggingPersistenceManager loggingPersistenceManager) {
        this.loggingPersistenceManager = loggingPersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    public void setLoggingRuntimePublisher(LoggingRuntimePublisher runtimePublisher) {
        this.loggingRuntimePublisher = runtimePublisher;
    }

    @SystemMethod
    public void start() {
        // The "Platform.Logging" type and "log" entry created here are the names every
        // hasPermission check in this class uses, so they must exist before remote callers arrive.
        aclConfigurationManager.registerType("Platform.Logging", 3, true);
        aclConfigurationManager.createAce("Platform.Logging", "log");
        // Runs after the ACL setup, so stored levels take effect at startup; here only the local
        // LogManager changes and nothing is published.
        applyLoggingConfigurations();
    }

    @ManagedAttribute(description = "Log the last read record when exception occurs in stage", defaultValue = "false", persistPolicy = "OnUpdate")
    public boolean getLogLastRecordReadOnError() {
        return logLastRecordReadOnError;
    }

    /**
     * Reading the flag has no permission check, but changing it needs WRITE on the log entry.
     */
    @ManagedAttribute(description = "Log the last read record when exception occurs in stage")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    public void setLogLastRecordReadOnError(boolean logLastRecord) {
        logLastRecordReadOnError = logLastRecord;
    }

    @Transactional
    private void applyLoggingConfigurations() {
        // Stored configurations are applied in the order the persistence manager lists them; with
        // none stored the loop does nothing.
        Collection<LoggingConfiguration> configs = listLoggingConfigurations();

        for (LoggingConfiguration config : configs) {
            applyLoggingConfiguration(config);
        }
    }

    @ManagedOperation
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public Collection<LoggingConfiguration> listLoggingConfigurations() {
        return loggingPersistenceManager.listLoggingConfigurations();
    }

    @Override
    @ManagedOperation(description = "Get a logging configuration by name")
    @ManagedOperationParameter(name = "logName", description = "LoggingConfiguration name")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public LoggingConfiguration getLoggingConfiguration(String logName) {
        if (log.isTraceEnabled())
            log.trace("Getting logging configuration " + logName);
        // Returns null when no configuration has this name, rather than throwing.
        LoggingConfiguration config = performGet(logName);
        if (log.isTraceEnabled())
            log.trace("Returning logging configuration" + config);
        return config;
    }

    @Override
    @ManagedOperation
    @Transactional
    public void addLoggingConfiguration(String label, String logName) throws LoggingConfigurationException {
        // An existing entry makes the call a no-op, so its label and level stay unchanged.
        LoggingConfiguration existingConfig = performGet(logName);
        if (existingConfig == null) {
            try {
                // New entries always start at the "DEFAULT" level with the given label.
                LoggingConfiguration newConfig = new LoggingConfiguration(logName, label, "DEFAULT");
                performAdd(newConfig);
                applyLoggingConfiguration(newConfig);
                try {
                    loggingRuntimePublisher.changeLoggingConfiguration(newConfig);
                } catch (LoggingRuntimeException | RuntimeException e) {
                    throw new LoggingConfigurationException(e);
                }
            } catch (LoggingConfigurationException e) {
                throw e;
            } catch (Exception e) {
                existingConfig = performGet(logName);
                if (existingConfig == null) {
                    throw new LoggingConfigurationException(e);
                }
            }
        }
    }

    @Override
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'WRITE')")
    @Transactional
    public void updateLoggingConfiguration(LoggingConfiguration config) throws LoggingConfigurationException {
        LoggingConfiguration existingConfig = performGet(config.getLogName());

        if (existingConfig == null) {
            throw new LoggingConfigurationNotFoundException("No LoggingConfiguration exists for name: " + config.getLogName());
        }
        // Only a level change triggers work: with equal stored and new levels the call returns
        // without saving, so a change to the label alone is not persisted.
        if (existingConfig.getLevel().equals(config.getLevel())) {
            return;
        }
        // Persist, then apply locally, then publish; if publishing fails, the local level has
        // already changed by the time the exception is thrown.
        performUpdate(config);
        applyLoggingConfiguration(config);
        try {
            loggingRuntimePublisher.changeLoggingConfiguration(config);
        } catch (LoggingRuntimeException e) {
            throw new LoggingConfigurationException(e);
        }
    }

    @Override
    @ManagedOperation
    @Transactional
    public void removeLoggingConfiguration(String logName) throws LoggingConfigurationException {
        LoggingConfiguration existingConfig = performGet(logName);

        if (existingConfig != null) {
            // Deletion comes first; performRemove ignores a delete failure when the entry turns
            // out to be gone.
            performRemove(existingConfig);

            // The removed object is reused with a null level, and that null level is what is
            // applied locally and published for the name.
            existingConfig.setLevel(null);
            applyLoggingConfiguration(existingConfig);
            try {
                loggingRuntimePublisher.changeLoggingConfiguration(existingConfig);
            } catch (LoggingRuntimeException e) {
                throw new LoggingConfigurationException(e);
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Attempt to remove non-existing logging configuration of name: " + logName);
        }
    }

    @Override
    @ManagedAttribute(description = "Get path to server event log")
    @PreAuthorize("hasPermission('log', 'Platform.Logging', 'READ')")
    public String getEventLogPath() {
        return EVENT_LOG_PATH;
    }

    /**
     * Saves a new entry; a RuntimeException from save is swallowed when the entry can be read back
     * afterwards and rethrown otherwise.
     */
    private void performAdd(LoggingConfiguration config) {
        try {
            loggingPersistenceManager.save(config);
            if (log.isDebugEnabled()) {
                log.debug("Added " + config);
            }
        } catch (RuntimeException e) {
            LoggingConfiguration addedConfig = performGet(config.getLogName());
            if (addedConfig == null)
                throw e;
        }
    }

    private void performUpdate(LoggingConfiguration config) {
        // Updates go through the same save call that adds use.
        loggingPersistenceManager.save(config);
        if (log.isDebugEnabled()) {
            log.debug("Updated " + config);
        }
    }

    private void performRemove(LoggingConfiguration config) {
        try {
            loggingPersistenceManager.delete(config.getLogName());
            if (log.isDebugEnabled()) {
                log.debug("Removed " + config);
            }
        } catch (Exception e) {
            // After any delete failure the entry is read again: if it is gone the failure is
            // ignored, and if it is still there the error is wrapped in PersistenceException.
            LoggingConfiguration removedConfig = performGet(config.getLogName());
            if (removedConfig != null)
                throw new PersistenceException(e);
        }
    }

    private void applyLoggingConfiguration(LoggingConfiguration config) {
        // Sets the level on the logger named by the log name; during removal the level passed is
        // null.
        logManager.setLogLevel(config.getLogName(), config.getLevel());
    }

    private LoggingConfiguration performGet(String logName) {
        // Every lookup goes straight to persistence by log name; this class keeps no cache.
        return loggingPersistenceManager.findById(logName);
    }

}
