// Stand-in for the host's lineage entity of a process-flow version, handed to its metadata persisters.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ProcessFlowInfo implements Serializable {
}
