package com.pb.spectrum.platform.server.config.core.metadata.entity;

import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityBrowserProvider;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;

import java.util.List;

public interface EntityTypeConfigurationManager extends EntityBrowserProvider {

    /**
     * Registered as an ACL type by the implementation's start(). Permission checks for lineage
     * impact analysis must use this exact name.
     */
    String LINEAGE_IMPACT_ANALYSIS_ACL_TYPE = "Metadata Insights.Lineage Impact Analysis";

    /**
     * Add products types into existing ones
     *
     * @param product the product name
     * @param entityTypes the types to be added
     */
    void registerEntityTypes(String product, List<EntityType> entityTypes);

    /**
     * Unregister a product's entity types
     *
     * @param product the product name
     */
    void unregisterEntityTypes(String product);
}
