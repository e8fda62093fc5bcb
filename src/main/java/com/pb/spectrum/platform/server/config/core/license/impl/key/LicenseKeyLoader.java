/*
 * Turns an encrypted license key into a validated LicenseKey. It decrypts the key text with
 * XMLEncryptor, converts it with the injected converter, parses it into a DOM document, and
 * unmarshals it with the unmarshaller that LicenseKeyUnmarshallerFactory picks for that document.
 * A key is returned only after LicenseKeyValidator.validate returns. converterUtil must be set
 * before either load method is called.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.license.impl.XMLEncryptor;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.AbstractLicenseKeyUnmarshaller;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseKeyConverterUtil;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseKeyUnmarshallerFactory;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.MarshallerBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * This class is responsible for loading a license key, and detecting the key's file format for
 * appropriate processing.
 * 
 */
public class LicenseKeyLoader {

    private LicenseKeyConverterUtil converterUtil;

    public void setConverterUtil(LicenseKeyConverterUtil converterUtil) {
        this.converterUtil = converterUtil;
    }

    public LicenseKey loadLicenseKey(URL licenseKeyUrl) throws LicenseConfigurationException {
        try {
            assert licenseKeyUrl != null;
            // InputStreamReader is built without a charset, so the key bytes are decoded with the
            // platform default charset.
            return loadLicenseKey(new InputStreamReader(licenseKeyUrl.openStream()));
        } catch (IOException e) {
            throw new LicenseConfigurationException(e);
        }
    }

    public LicenseKey loadLicenseKey(Reader reader) throws LicenseConfigurationException {
        XMLEncryptor encryptor = new XMLEncryptor();
        String licenseKeyXML = encryptor.decrypt(reader);
        // convert the xml first, then unmarshall the converted xml
        licenseKeyXML = this.converterUtil.convert(licenseKeyXML);        
        Document document = MarshallerBase.createDocument(licenseKeyXML);
        AbstractLicenseKeyUnmarshaller unmarshaller = LicenseKeyUnmarshallerFactory.getUnmarshaller(document);
        LicenseKey licenseKey = unmarshaller.unmarshall();
        LicenseKeyValidator validator = new LicenseKeyValidator(licenseKey);
        validator.validate();
        return licenseKey;
    }

}
