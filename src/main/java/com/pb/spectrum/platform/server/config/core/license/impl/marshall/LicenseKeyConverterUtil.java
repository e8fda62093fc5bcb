package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

/**
 * Brings a decrypted licence key to the current key format before it is read. Only the current
 * format is known, and it is returned as it is.
 */
public class LicenseKeyConverterUtil {

    /**
     * Null comes back as null; the input is never parsed here.
     */
    public String convert(String licenseKeyXML) {
        return licenseKeyXML;
    }
}
