package com.pb.spectrum.platform.server.config.core.report.impl;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads a JasperReports template (.jrxml) into an imported report template definition whose id is
 * the report name, the name attribute of the root element.
 */
public class ReportTemplateDefinitionFactory {

    public ReportTemplateDefinition create(InputStream inputStream) throws IOException {
        // The bytes are read once because they are both parsed for the name and stored whole in
        // the definition.
        byte[] template = inputStream.readAllBytes();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The DOCTYPE of a template names a DTD on the web; the name needs no validation.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            String name = factory.newDocumentBuilder().parse(new ByteArrayInputStream(template)).getDocumentElement().getAttribute("name");
            return new ReportTemplateDefinition(name, template, ReportType.Imported);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and parse failures reach the caller as IOException.
            throw new IOException(e);
        }
    }
}
