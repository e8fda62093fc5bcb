// Stand-in for the host's lineage entity of a process-flow activity, handed to its metadata persisters.
package com.pb.spectrum.api.metadata.activity;

import java.io.Serializable;

public class ProcessFlowActivityInfo implements Serializable {
}
