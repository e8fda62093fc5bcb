/*
 * Writes a process flow's run options as a document of one entry per activity label, each holding
 * that activity's input and output locations in the same form an export uses.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.Marshaller;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessflowOptions;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the run options of a process flow:
 * &lt;processflow_options&gt;&lt;activity label=".."&gt;&lt;inputs&gt;locations&lt;/inputs&gt;&lt;outputs&gt;locations&lt;/outputs&gt;&lt;/activity&gt;...
 */
public class ProcessFlowOptionsMarshaller implements Marshaller<ProcessflowOptions>, ProcessFlowXML {

    @Override
    public void marshall(ProcessflowOptions options, Document document) {
        Element root = document.createElement(OPTIONS);
        document.appendChild(root);
        // Labels come from the inputs map only; each must also have an entry in the outputs map,
        // and a label found only in outputs is not written.
        for (Map.Entry<String, List<ActivityInterfaceLocation>> inputs : options.getInputs().entrySet()) {
            Element activity = document.createElement(ACTIVITY);
            activity.setAttribute(LABEL, inputs.getKey());
            root.appendChild(activity);
            add(document, activity, INPUTS, inputs.getValue());
            add(document, activity, OUTPUTS, options.getOutputs().get(inputs.getKey()));
        }
    }

    private static void add(Document document, Element activity, String name, List<ActivityInterfaceLocation> locations) {
        Element element = document.createElement(name);
        activity.appendChild(element);
        // Converts the list to an array so the export's location writer can be reused.
        ProcessFlowMarshaller.addLocations(document, element, locations.toArray(new ActivityInterfaceLocation[0]));
    }
}
