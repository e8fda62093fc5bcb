/*
 * Holds one boolean flag, true by default, readable and writable as a JMX attribute and marked for
 * persistence under the manager's persist name.
 */
package com.pb.spectrum.platform.server.config.core.security.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.security.NoHostOpVerifierManager;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=NoHostOpVerifierConfigurationManager", description = "NoHostOpVerifier Manager")
@PersistentManager(persistName = "NoHostOpVerifierConfigurationManager")
public class NoHostOpVerifierConfigurationManagerImpl implements NoHostOpVerifierManager {

    @PersistentAttribute
    private boolean NoHostOpVerifier = true;

    @Override
    @ManagedAttribute(description = "Flag for verification of Subject Alternative Name in SSL Certification")
    public void setNoHostOpVerifierConfiguration(boolean NoHostOpVerifier) {
        // Replaces the flag outright; no other state depends on it here.
        this.NoHostOpVerifier = NoHostOpVerifier;
    }

    @Override
    @ManagedAttribute(description = "Flag for verification of Subject Alternative Name in SSL Certification")
    public boolean isNoHostOpVerifierConfiguration() {
        return NoHostOpVerifier;
    }
}
