// Stand-in for the host's lineage entity of a dataflow version, handed to its metadata persisters.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowInfo implements Serializable {
}
