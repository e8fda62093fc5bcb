// Stand-in for the host's lineage record of a stage in a saved dataflow: its id, interface and
// option values.
package com.pb.spectrum.api.metadata.stage;

import com.g1.dcg.stage.metadata.StageInterface;

import java.util.Map;

public record DataflowStageInfo(String getId, StageInterface getStageInterface, Map<String, Object> getOptions) {
}
