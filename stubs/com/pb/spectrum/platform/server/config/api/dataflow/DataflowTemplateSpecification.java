// Stand-in for the host's dataflow template: the dataflow's export XML, the variables to replace in
// it, and the template's vendor and version.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.HashMap;
import java.util.Map;

public class DataflowTemplateSpecification {
    private final String dataflowXML;
    private final Map<String, String> variableReplacements = new HashMap<>();
    private String vendor;
    private String version;

    public DataflowTemplateSpecification(String dataflowXML) {
        this.dataflowXML = dataflowXML;
    }

    public String getDataflowXML() {
        return dataflowXML;
    }

    public Map<String, String> getVariableReplacements() {
        return variableReplacements;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
