package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

/**
 * A licence could not be written as XML.
 */
public class LicenseMarshallException extends LicenseConfigurationException {

    /**
     * As a LicenseConfigurationException it passes through callers that declare only that.
     */
    public LicenseMarshallException(Throwable cause) {
        super(cause);
    }
}
