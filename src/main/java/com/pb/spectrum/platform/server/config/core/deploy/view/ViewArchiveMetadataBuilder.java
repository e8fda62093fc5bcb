/*
 * Parses a view archive descriptor into ViewArchiveMetadata: the name and version come from the
 * root element's attributes, and each stage element adds one trimmed stage name.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads viewarchive.xml, for example
 * <pre>
 * &lt;viewArchive name="Views" version="1.0"&gt;
 *     &lt;stage&gt;Geo Coder&lt;/stage&gt;
 * &lt;/viewArchive&gt;
 * </pre>
 */
public class ViewArchiveMetadataBuilder {

    public ViewArchiveMetadata parse(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes parsing fail, so a descriptor cannot pull in external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();

        ViewArchiveMetadata metadata = new ViewArchiveMetadata();
        // getAttribute returns an empty string, not null, when the attribute is absent.
        metadata.setName(root.getAttribute("name"));
        metadata.setVersion(root.getAttribute("version"));
        // Searches all descendants, so nested stage elements count as well.
        NodeList stages = root.getElementsByTagName("stage");
        for (int i = 0; i < stages.getLength(); i++) {
            metadata.getStages().add(stages.item(i).getTextContent().trim());
        }
        return metadata;
    }
}
