// Stand-in for the host's report runtime: the tables of the reporting database, as set.
package com.pb.spectrum.platform.server.runtime.api.report;

import java.util.List;

public class ReportRuntimeProvider {
    private List<String> database = List.of();

    public List<String> getDatabase() {
        return database;
    }

    public void setDatabase(List<String> database) {
        this.database = database;
    }
}
