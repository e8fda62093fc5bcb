// Stand-in for the XML utility's schema validator: checks a document against an XSD on the thread's
// class loader, and passes it when that XSD is not there.
package com.g1.cdq.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class SchemaValidator {
    public void validate(InputStream xml, String xsdResource) throws SAXException, IOException {
        URL xsd = Thread.currentThread().getContextClassLoader().getResource(xsdResource);
        if (xsd != null) {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator().validate(new StreamSource(xml));
        }
    }
}
