// Stand-in for the host's report engine template: its name and whether it carries its own query.
package com.pb.spectrum.platform.server.common.reporting;

public class ReportTemplate {
    private final String name;
    private final boolean hasEmbeddedQuery;

    public ReportTemplate(String name, boolean hasEmbeddedQuery) {
        this.name = name;
        this.hasEmbeddedQuery = hasEmbeddedQuery;
    }

    public String getName() {
        return name;
    }

    public boolean isHasEmbeddedQuery() {
        return hasEmbeddedQuery;
    }
}
