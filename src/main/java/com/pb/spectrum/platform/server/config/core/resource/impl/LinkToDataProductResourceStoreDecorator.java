/*
 * Wraps another ProductResourceConfigurationStore and, alongside writes, keeps "USES_DB"
 * relationships from each resource to the databases its property values reference. Create, update
 * and delete run the delegate and the relationship work in one Spring transaction, and every read
 * and registration call is passed straight to the delegate. The linking depends on the resource
 * id, so create links only after the delegate has stored the resource, while delete unlinks before
 * the delegate removes it. The same relationships are read back in reverse by getLinkedResources
 * to find which resources use a given database.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.config.api.product.ProductDataInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceToDataLinkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class LinkToDataProductResourceStoreDecorator implements ProductResourceConfigurationStore, ProductResourceToDataLinkManager
{
    /**
     * Relationship type used by every relate, unrelate and findRelated call here, so links written
     * on create or update are the ones removed and queried later.
     */
    private static final String RELATIONSHIP_TYPE = "USES_DB";

    /**
     * Store that does the actual persistence; must be injected before any method is called,
     * because every method uses it.
     */
    private ProductResourceConfigurationStore delegate;
    /**
     * Graph-style relationship store for the resource-to-database links; must be injected before
     * create, update, delete or getLinkedResources is called.
     */
    private RelationshipManager relationshipManager;

    public LinkToDataProductResourceStoreDecorator()
    {
    }

    // Injection methods

    public void setDelegate(ProductResourceConfigurationStore delegate)
    {
        this.delegate = delegate;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager)
    {
        this.relationshipManager = relationshipManager;
    }

    // Impl

    @Override
    @Transactional
    public void create(ProductResourceInstance configuration) throws ProductResourceConfigurationException
    {
        delegate.create(configuration);

        // Runs after the delegate because linking reads configuration.getId(), which the store
        // implementation assigns during create.
        linkToDatabases(configuration);
    }

    @Override
    @Transactional
    public void update(ProductResourceInstance configuration) throws ProductResourceConfigurationException
    {
        delegate.update(configuration);

        // Removes all existing USES_DB links of the resource before relinking, so the links end up
        // matching the current property values instead of adding to the old set.
        unlinkFromDatabases(configuration.getId());
        linkToDatabases(configuration);
    }

    @Override
    @Transactional
    public void delete(String product, String module, String name) throws ProductResourceConfigurationException
    {
        // Need the id to unlink before deleting.
        unlinkFromDatabases(getResourceId(product, module, name));

        delegate.delete(product, module, name);
    }

    @Override
    public ProductResourceInstance get(String product, String module, String name)
    {
        return delegate.get(product, module, name);
    }

    @Override
    public boolean exists(String product, String module, String name) throws ProductResourceConfigurationException
    {
        return delegate.exists(product, module, name);
    }

    @Override
    public ProductResourceModule getModule(String productName, String moduleName) throws ProductResourceConfigurationException
    {
        return delegate.getModule(productName, moduleName);
    }

    @Override
    public Collection<ProductResourceInstance> list(String product, String module) throws ProductResourceConfigurationException
    {
        return delegate.list(product, module);
    }

    @Override
    public Collection<ProductResourceInstance> listAll() throws ProductResourceConfigurationException
    {
        return delegate.listAll();
    }

    @Override
    public Collection<ProductResourceModule> listModules()
    {
        return delegate.listModules();
    }

    @Override
    public void register(String productName, String productLabel, String moduleName, String moduleLabel,
            boolean singleton, int maxActive, int minimumMemory, int maximumMemory, String vmargs,
            Map<String, String> javaProperties, Map<String, String> environmentVariables, int replyTimeout) throws ProductResourceConfigurationException
    {
        delegate.register(productName, productLabel, moduleName, moduleLabel, singleton, maxActive, minimumMemory, maximumMemory,
                vmargs, javaProperties, environmentVariables, replyTimeout);
    }

    @Override
    public String getResourceId(String product, String module, String name)
    {
        return delegate.getResourceId(product, module, name);
    }

    @Override
    public Collection<ProductResourceInstance> getLinkedResources(String toDatabaseId)
    {
        // Links are written from resource to database, so seen from the database they are
        // INCOMING; this returns every resource whose properties referenced toDatabaseId at its
        // last create or update.
        ResultSet<ProductResourceInstance> results = relationshipManager.findRelated(
                ProductDataInstance.class, toDatabaseId,
                RELATIONSHIP_TYPE,
                ProductResourceInstance.class,
                Direction.INCOMING);

        return results.asList();
    }

    // Private impl

    /**
     * Inspects resource properties for any database references, and links to them.
     *
     * @param configuration the configuration
     */
    private void linkToDatabases(ProductResourceInstance configuration)
    {
        List<String> referencedDbs = findReferencedDbs(configuration);

        // Null means the resource has no property map, in which case no links are created; an
        // empty map gives an empty list and also creates none.
        if (referencedDbs != null) {
            // One relate call per id found, with no removal of duplicates, so a database
            // referenced by two properties is passed to relate twice.
            referencedDbs.forEach(db ->
            {
                relationshipManager.relate(ProductResourceInstance.class, configuration.getId(),
                        RELATIONSHIP_TYPE,
                        ProductDataInstance.class, db);
            });
        }
    }

    /**
     * Unlinks from all databases.
     *
     * @param resourceId the id of the resource
     */
    private void unlinkFromDatabases(String resourceId)
    {
        // Removes every USES_DB relationship leaving this resource, whatever database it points
        // to.
        relationshipManager.unrelate(ProductResourceInstance.class, resourceId,
                RELATIONSHIP_TYPE);
    }

    /**
     * @param resource the resource to inspect
     * @return a list of database ids referenced by any of the given resource's properties,
     *         or null if the resource has no properties
     */
    private List<String> findReferencedDbs(ProductResourceInstance resource)
    {
        if (resource.getProperties() == null) return null;

        List<String> ids = new ArrayList<>();

        // Only property values are parsed, not keys; each value may yield zero or more database
        // ids, and all of them are collected in order.
        for (String value : resource.getProperties().values()) {
            ids.addAll(ProductDataMetadata.parseIdFromStringWithDirectory(value));
        }

        return ids;
    }
}
