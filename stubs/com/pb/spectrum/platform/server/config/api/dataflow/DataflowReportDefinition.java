// Stand-in for the host's report of a dataflow definition: its label and the report template it uses.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowReportDefinition implements Serializable {
    private final String label;
    private final String reportTemplateName;

    public DataflowReportDefinition(String label, String reportTemplateName) {
        this.label = label;
        this.reportTemplateName = reportTemplateName;
    }

    public String getLabel() {
        return label;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }
}
