/*
 * Builds a DOM document from an ImportedDataflow and serialises it with XMLUtil. The exposed flag
 * goes on the root element. The dataflow is written recursively, so a stage's embedded flow
 * becomes a nested dataflow element. Optional values are written only when they are non-null,
 * which lets the reader turn a missing attribute back into null.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an exported dataflow as XML, without an XML declaration so that the export can put a
 * comment in front of it. {@link DataflowUnmarshallerAdapter} reads the same shape:
 * <pre>
 * &lt;imported_dataflow exposed="false"&gt;
 *   &lt;dataflow name="DF1" type="Job" vendor="V" version="1.0" created_by=".." created_date="2024-01-05T10:30:00Z"
 *       last_modified_by=".." last_modified_date=".."&gt;
 *     &lt;stage name="Read from File" label="Reader" dataflow_label=".."&gt;
 *       &lt;settings&gt;...&lt;/settings&gt; &lt;dataflow .../&gt; (an embedded flow)
 *     &lt;/stage&gt;
 *     &lt;report label="R" template="T"/&gt;
 *   &lt;/dataflow&gt;
 * &lt;/imported_dataflow&gt;
 * </pre>
 */
public class ImportDataflowDefinitionMarshaller {
    /**
     * These names are package-private and statically imported by DataflowUnmarshallerAdapter, so
     * renaming one changes both the writer and the reader; files already written under the old
     * name would no longer be read.
     */
    static final String ROOT = "imported_dataflow";
    static final String EXPOSED = "exposed";
    static final String DATAFLOW = "dataflow";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String VENDOR = "vendor";
    static final String VERSION = "version";
    static final String CREATED_BY = "created_by";
    static final String CREATED_DATE = "created_date";
    static final String LAST_MODIFIED_BY = "last_modified_by";
    static final String LAST_MODIFIED_DATE = "last_modified_date";
    static final String STAGE = "stage";
    static final String LABEL = "label";
    static final String DATAFLOW_LABEL = "dataflow_label";
    static final String SETTINGS = "settings";
    static final String REPORT = "report";
    static final String TEMPLATE = "template";

    /**
     * Expects a non-null dataflow, because dataflow() calls getName on it straight away.
     */
    public String marshall(ImportedDataflow importedDataflow) throws Exception {
        Document document = XMLUtil.createDocument();
        Element root = document.createElement(ROOT);
        // Always written as true or false, so the reader's parseBoolean gets an explicit value.
        root.setAttribute(EXPOSED, String.valueOf(importedDataflow.isExposed()));
        root.appendChild(dataflow(document, importedDataflow.getDataflow()));
        document.appendChild(root);
        return XMLUtil.asXML(document);
    }

    private Element dataflow(Document document, DataflowVersionDefinition dataflow) {
        Element element = document.createElement(DATAFLOW);
        // The dataflow name, and later the stage name, stage label and report attributes, are set
        // without the null check that setIfPresent applies to optional values.
        element.setAttribute(NAME, dataflow.getName());
        // Stored as the enum constant name so that DataflowType.valueOf can read it back.
        setIfPresent(element, TYPE, dataflow.getType() == null ? null : dataflow.getType().name());
        setIfPresent(element, VENDOR, dataflow.getVendor());
        setIfPresent(element, VERSION, dataflow.getVersion());
        setIfPresent(element, CREATED_BY, dataflow.getCreatedBy());
        // Dates are written as ISO-8601 UTC instants such as 2024-01-05T10:30:00Z, which the
        // reader's Instant.parse accepts; non-zero milliseconds appear as a fraction, e.g.
        // 10:30:00.250Z.
        setIfPresent(element, CREATED_DATE, dataflow.getCreatedDate() == null ? null : dataflow.getCreatedDate().toInstant().toString());
        setIfPresent(element, LAST_MODIFIED_BY, dataflow.getLastModifiedBy());
        setIfPresent(element, LAST_MODIFIED_DATE, dataflow.getLastModifiedDate() == null ? null : dataflow.getLastModifiedDate().toInstant().toString());
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            Element stageElement = document.createElement(STAGE);
            stageElement.setAttribute(NAME, stage.getStageName());
            stageElement.setAttribute(LABEL, stage.getLabel());
            setIfPresent(stageElement, DATAFLOW_LABEL, stage.getDataflowLabel());
            // Settings go in a child element as text content rather than as an attribute; the
            // serialiser escapes markup in them, and the reader gets them back with
            // getTextContent.
            if (stage.getSettings() != null) {
                Element settings = document.createElement(SETTINGS);
                settings.setTextContent(stage.getSettings());
                stageElement.appendChild(settings);
            }
            // The recursive call writes the embedded flow in the same form as the top-level flow,
            // so the reader can parse it with the same method.
            if (stage.getChildDataflowVersionDefinition() != null) {
                stageElement.appendChild(dataflow(document, stage.getChildDataflowVersionDefinition()));
            }
            element.appendChild(stageElement);
        }
        // Reports are written after all stages, but the reader looks children up by name, so only
        // the order within stages and within reports carries over.
        for (DataflowReportDefinition report : dataflow.getReports()) {
            Element reportElement = document.createElement(REPORT);
            reportElement.setAttribute(LABEL, report.getLabel());
            reportElement.setAttribute(TEMPLATE, report.getReportTemplateName());
            element.appendChild(reportElement);
        }
        return element;
    }

    /**
     * Omitting null values here is what lets the reader's attribute() helper return null for them.
     */
    private static void setIfPresent(Element element, String attribute, String value) {
        if (value != null) {
            element.setAttribute(attribute, value);
        }
    }
}
