/*
 * Holds a single enabled flag for service logging and passes clear requests to the transaction
 * provider. Reads and writes are checked against the ACL type that start registers.
 */
package com.pb.spectrum.platform.server.config.core.service.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.ServiceLoggingConfigurationManager;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;

import java.util.Date;

import org.springframework.security.access.prepost.PreAuthorize;

@PersistentManager(persistName = "serviceLoggingConfiguration")
public class ServiceLoggingConfigurationManagerImpl implements ServiceLoggingConfigurationManager {

    private ServiceLoggingTransactionProvider serviceLoggingTransactionProvider;
    private AclConfigurationManager aclConfigurationManager;

    /**
     * Only stored and returned here; changing it does not notify the transaction provider.
     */
    @PersistentAttribute
    private boolean enabled;

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    /**
     * Registers the ACL type that each hasDefaultPermission check on this class names.
     */
    @SystemMethod
    public void start() {
        aclConfigurationManager.registerType("Platform.System Service Logging Configuration", 11, true);
    }

    public void setServiceLoggingTransactionProvider(ServiceLoggingTransactionProvider transProvider) {
        this.serviceLoggingTransactionProvider = transProvider;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'WRITE')")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    @SystemMethod
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'READ')")
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Passes the date through unchanged; the provider decides what gets cleared relative to it.
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Service Logging Configuration', 'WRITE')")
    public void clear(Date date) {
        serviceLoggingTransactionProvider.clear(date);
    }

}
