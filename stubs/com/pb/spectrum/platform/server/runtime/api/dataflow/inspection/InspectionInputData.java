// Stand-in for the host's input data of a dataflow inspection.
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

public class InspectionInputData {
}
