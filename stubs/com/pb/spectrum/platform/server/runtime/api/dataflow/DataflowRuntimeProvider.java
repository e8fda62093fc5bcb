// Stand-in for the host's dataflow runtime: an inspection is answered with an empty result, and the
// inspections asked for are kept.
package com.pb.spectrum.platform.server.runtime.api.dataflow;

import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataflowRuntimeProvider {
    private final List<DataflowInspection> inspections = new CopyOnWriteArrayList<>();

    public InspectionInfo inspectDataflow(DataflowInspection inspection, String format) {
        inspections.add(inspection);
        return new InspectionInfo(format);
    }

    public List<DataflowInspection> getInspections() {
        return inspections;
    }
}
