// Stand-in for the host's lineage entity of a dataflow's report, handed to its metadata persisters.
package com.pb.spectrum.api.metadata.report;

import java.io.Serializable;

public class DataflowReportInfo implements Serializable {
}
