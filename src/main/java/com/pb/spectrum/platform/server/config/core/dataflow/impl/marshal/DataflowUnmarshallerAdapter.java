/*
 * Turns exported dataflow XML back into an ImportedDataflow. Variables are replaced in the raw
 * text before parsing. The root name is then checked, the exposed flag is read, and the first
 * dataflow child is converted recursively, embedded flows included. The element and attribute
 * names are statically imported from ImportDataflowDefinitionMarshaller, so the reader and the
 * writer change together.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import static com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.ImportDataflowDefinitionMarshaller.*;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a dataflow in the shape {@link ImportDataflowDefinitionMarshaller} writes (a comment may come
 * first), after replacing each variable ${name} in the text with its value.
 */
public class DataflowUnmarshallerAdapter {

    /**
     * Decodes the bytes as UTF-8 regardless of any encoding the XML declares, and replaces no
     * variables.
     */
    public ImportedDataflow unmarshal(byte[] xml) throws Exception {
        return unmarshal(new String(xml, StandardCharsets.UTF_8), Collections.emptyMap());
    }

    public ImportedDataflow unmarshal(String xml, Map<String, String> variables) throws Exception {
        // This is plain text replacement, so a placeholder anywhere in the text is replaced, e.g.
        // with dir=/data, path=${dir}/in.csv becomes path=/data/in.csv. Entries with a null value
        // are skipped, which leaves their ${name} in the text unchanged.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            if (variable.getValue() != null) {
                xml = xml.replace("${" + variable.getKey() + "}", variable.getValue());
            }
        }
        Element root = XMLUtil.createDocument(xml).getDocumentElement();
        // Any other root element ends the import with IllegalArgumentException naming that
        // element.
        if (!ROOT.equals(root.getNodeName())) {
            throw new IllegalArgumentException("Not a dataflow export: " + root.getNodeName());
        }
        ImportedDataflow imported = new ImportedDataflow();
        // Only the text true, in any letter case, marks the dataflow as exposed; any other value,
        // or no attribute, gives false.
        imported.setExposed(Boolean.parseBoolean(root.getAttribute(EXPOSED)));
        // Only the first direct dataflow child is read; a root with none fails with
        // IndexOutOfBoundsException from get(0).
        imported.setDataflow(dataflow(children(root, DATAFLOW).get(0)));
        return imported;
    }

    /**
     * Builds one definition and calls itself for each stage's embedded dataflow, so the nesting
     * depth follows the document.
     */
    private DataflowVersionDefinition dataflow(Element element) {
        // Optional attributes go through attribute(), so an absent one becomes null; the name is
        // read with getAttribute directly, unlike the optional attributes.
        String type = attribute(element, TYPE);
        // valueOf needs the exact enum constant name, which is what the export writes with name();
        // any other text throws IllegalArgumentException.
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition(element.getAttribute(NAME), type == null ? null : DataflowType.valueOf(type));
        dataflow.setVendor(attribute(element, VENDOR));
        dataflow.setVersion(attribute(element, VERSION));
        dataflow.setCreatedBy(attribute(element, CREATED_BY));
        dataflow.setCreatedDate(date(attribute(element, CREATED_DATE)));
        dataflow.setLastModifiedBy(attribute(element, LAST_MODIFIED_BY));
        dataflow.setLastModifiedDate(date(attribute(element, LAST_MODIFIED_DATE)));
        for (Element stageElement : children(element, STAGE)) {
            DataflowStageDefinition stage = new DataflowStageDefinition(stageElement.getAttribute(NAME), stageElement.getAttribute(LABEL));
            stage.setDataflowLabel(attribute(stageElement, DATAFLOW_LABEL));
            // If a stage has several settings children, each call overwrites the previous one and
            // the last one wins; the same holds for several embedded dataflows on the next line.
            children(stageElement, SETTINGS).forEach(s -> stage.setSettings(s.getTextContent()));
            children(stageElement, DATAFLOW).forEach(c -> stage.setChildDataflowVersionDefinition(dataflow(c)));
            dataflow.getStages().add(stage);
        }
        for (Element report : children(element, REPORT)) {
            dataflow.getReports().add(new DataflowReportDefinition(report.getAttribute(LABEL), report.getAttribute(TEMPLATE)));
        }
        return dataflow;
    }

    /**
     * Expects an ISO-8601 instant such as 2024-01-05T10:30:00Z, the form Instant.toString writes
     * on export; other text throws DateTimeParseException, and null stays null.
     */
    private static Date date(String instant) {
        return instant == null ? null : Date.from(Instant.parse(instant));
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Returns direct children only, in document order, matched by exact node name. Unlike
     * getElementsByTagName it does not descend, so a stage's embedded dataflow is never taken for
     * the root's dataflow.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
