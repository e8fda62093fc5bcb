// Stand-in for the host's store of activity-type lineage entities.
package com.pb.spectrum.platform.server.config.persistence.api.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ActivityTypeInfo;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;

public class ActivityTypeMetadataPersistenceManager extends MetadataEntityStore<ActivityTypeInfo> {
}
