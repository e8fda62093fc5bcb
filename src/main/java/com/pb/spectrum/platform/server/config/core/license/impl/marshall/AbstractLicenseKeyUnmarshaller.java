package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;

/**
 * Reads a licence key from the document of one key format.
 */
public abstract class AbstractLicenseKeyUnmarshaller {

    /**
     * Takes no arguments, so a subclass must already hold its document.
     */
    public abstract LicenseKey unmarshall() throws LicenseConfigurationException;
}
