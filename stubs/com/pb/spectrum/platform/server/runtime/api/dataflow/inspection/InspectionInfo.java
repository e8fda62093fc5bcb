// Stand-in for the host's result of a dataflow inspection, in the format asked for.
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

public class InspectionInfo {
    private final String format;

    public InspectionInfo(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
