/*
 * Reads an export document back into an imported process flow. It checks that the root is the
 * export wrapper and that it holds a process-flow element, then copies that element into a fresh
 * document of its own for the process-flow unmarshaller. The wrapper's exposed attribute gives the
 * exposed flag.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ImportedProcessflow;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an exported process flow (a document, in the shape {@link ProcessFlowMarshaller} writes):
 * whether it is exposed, and the process flow, which the process-flow unmarshaller reads from a
 * document of its own.
 */
public class ImportProcessFlowUnmarshaller extends AbstractMarshaller implements Unmarshaller<ImportedProcessflow>, ProcessFlowXML {
    /**
     * Set through the setter, not the constructor; it must be set before unmarshall runs.
     */
    private ProcessFlowUnmarshaller processFlowUnmarshaller;

    public void setProcessFlowUnmarshaller(ProcessFlowUnmarshaller processFlowUnmarshaller) {
        this.processFlowUnmarshaller = processFlowUnmarshaller;
    }

    @Override
    public ImportedProcessflow unmarshall(Node node) throws MarshallerException {
        // The node must be a whole Document, not an element.
        Element root = ((Document) node).getDocumentElement();
        Element flow = (Element) getNode(root, PROCESS_FLOW);
        if (!IMPORTED_PROCESS_FLOW.equals(root.getNodeName()) || flow == null) {
            throw new MarshallerException("Not a process flow export: " + root.getNodeName());
        }
        try {
            Document flowDocument = XMLUtil.createDocument();
            // A deep import copies the element with its subtree, which becomes the new document's
            // root element.
            flowDocument.appendChild(flowDocument.importNode(flow, true));
            // Exposed is false when the attribute is absent.
            return new ImportedProcessflow(getBooleanValue(root, "@" + EXPOSED, false), processFlowUnmarshaller.unmarshall(flowDocument));
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new MarshallerException(e);
        }
    }
}
