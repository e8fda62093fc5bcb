/*
 * Validates a licence document against an XML schema in the constructor, so no subclass object is
 * created for a document that fails. The schema is loaded from the class path at the path the
 * subclass returns.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

/**
 * Base of the licence document unmarshallers: the document must match the schema the subclass
 * names, a class path resource.
 */
public abstract class AbstractLicenseUnmarshaller extends MarshallerBase implements Unmarshaller {

    public AbstractLicenseUnmarshaller(Document document) throws LicenseConfigurationException {
        try {
            // getSchemaPath is called from this constructor before the subclass's own fields are
            // set, so it must not depend on them.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(AbstractLicenseUnmarshaller.class.getClassLoader().getResource(getSchemaPath()))
                    .newValidator().validate(new DOMSource(document));
        } catch (Exception e) {
            throw new LicenseConfigurationException("The document does not match the schema " + getSchemaPath(), e);
        }
    }

    public abstract String getSchemaPath();
}
