// Stand-in for the host's view of a service's form: its option views placed by category, group,
// section and column (each part made when first asked for), and its input and output schemas.
package com.pb.spectrum.platform.server.config.api.webview;

import com.g1.dcg.stage.metadata.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceViewRegistration implements Serializable {
    private final String serviceName;
    private final Part layout = new Part();
    private Schema inputSchema;
    private Schema outputSchema;

    public ServiceViewRegistration(String serviceName) {
        this.serviceName = serviceName;
    }

    public Part getCategory(String id) {
        return layout.part(id);
    }

    public void setInputSchema(Schema inputSchema) {
        this.inputSchema = inputSchema;
    }

    public void setOutputSchema(Schema outputSchema) {
        this.outputSchema = outputSchema;
    }

    /** A part of the layout (category, group, section or column), by id. */
    public static class Part implements Serializable {
        private final Map<String, Part> parts = new LinkedHashMap<>();
        private final List<OptionView> options = new ArrayList<>();

        private Part part(String id) {
            return parts.computeIfAbsent(id, k -> new Part());
        }

        public Part getGroup(String id) {
            return part(id);
        }

        public Part getSection(String id) {
            return part(id);
        }

        public Part getColumn(String id) {
            return part(id);
        }

        public void addOption(OptionView option) {
            options.add(option);
        }

        public List<OptionView> getOptions() {
            return options;
        }
    }
}
