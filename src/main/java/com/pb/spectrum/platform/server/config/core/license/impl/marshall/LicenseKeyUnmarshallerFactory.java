package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import org.w3c.dom.Document;

/**
 * Chooses the unmarshaller of a licence key document by its format. No key format is known here,
 * so every document is refused.
 */
public class LicenseKeyUnmarshallerFactory {

    public static AbstractLicenseKeyUnmarshaller getUnmarshaller(Document document) throws LicenseConfigurationException {
        // Every call throws. A document with no root element fails with NullPointerException
        // before the message is built.
        throw new LicenseConfigurationException("Unknown license key format: " + document.getDocumentElement().getNodeName());
    }
}
