package com.pb.spectrum.platform.server.config.core.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;

import java.util.Collection;

/**
 * Answers which product resources reference a given database, so a database can be checked for
 * users before it changes.
 */
public interface ProductResourceToDataLinkManager
{
    /**
     * Gets all product resources that are linked to a given database.
     *
     * @param toDatabaseId Database
     * @return Collection of linked resources
     */
    Collection<ProductResourceInstance> getLinkedResources(String toDatabaseId);
}
