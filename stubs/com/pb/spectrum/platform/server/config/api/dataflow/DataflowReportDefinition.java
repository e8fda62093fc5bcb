// Stand-in for the host's report of a dataflow definition: its label and the report template it uses,
// its inputs, the tablespace it reads, and whether it runs the template's own query on a named connection.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataflowReportDefinition implements Serializable {
    private final String label;
    private final String reportTemplateName;
    private final Set<DataflowReportInputDefinition> reportInputs = new LinkedHashSet<>();
    private String tablespaceId;
    private boolean useEmbeddedQuery;
    private String dataSourceConnectionName;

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

    public Set<DataflowReportInputDefinition> getReportInputs() {
        return reportInputs;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public boolean isUseEmbeddedQuery() {
        return useEmbeddedQuery;
    }

    public void setUseEmbeddedQuery(boolean useEmbeddedQuery) {
        this.useEmbeddedQuery = useEmbeddedQuery;
    }

    public String getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }

    public void setDataSourceConnectionName(String dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }
}
