// Stand-in for the host's workflow manager. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.workflow;

public class WorkflowManager {
}
