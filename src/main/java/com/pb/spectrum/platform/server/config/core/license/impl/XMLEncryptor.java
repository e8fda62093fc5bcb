package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.io.Reader;

/**
 * Decryption of licence key files. No decryption is available here: every key is refused.
 */
public class XMLEncryptor {

    /**
     * Always throws, so code after a call to decrypt is never reached.
     */
    public String decrypt(Reader reader) throws LicenseConfigurationException {
        throw new LicenseConfigurationException("License key decryption is not available; the license key was refused.");
    }
}
