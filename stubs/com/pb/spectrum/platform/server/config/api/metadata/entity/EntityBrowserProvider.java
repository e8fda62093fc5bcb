// Stand-in for the host's entity browser API (the lineage view): entity types and the entities of a type.
package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.util.Collection;

public interface EntityBrowserProvider {
    Collection<EntityType> listEntityTypes() throws EntityException;

    EntityType getEntityType(String name) throws EntityException;

    Collection<EntityValue> listEntities(EntityParameter entityParameter, long skip, long limit) throws EntityException;
}
