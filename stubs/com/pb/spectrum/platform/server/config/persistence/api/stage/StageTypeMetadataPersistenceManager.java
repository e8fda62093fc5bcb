// Stand-in for the host's store of stage-type lineage entities.
package com.pb.spectrum.platform.server.config.persistence.api.stage;

import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class StageTypeMetadataPersistenceManager extends MetadataEntityStore<StageTypeInfo> {
}
