/*
 * Thrown when a licence key's actions cannot be applied to the licence; callers that catch
 * LicenseConfigurationException catch it too.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

/**
 * A licence key could not be applied to the licence.
 */
public class LicenseKeyInstallException extends LicenseConfigurationException {

    public LicenseKeyInstallException(String message) {
        super(message);
    }

    public LicenseKeyInstallException(Throwable cause) {
        super(cause);
    }

    public LicenseKeyInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
