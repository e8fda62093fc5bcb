/*
 * Storage contract for product resource instances and the modules they belong to, addressed by a
 * product, module and name triple. Reads return instances or modules, writes create, update or
 * delete instances, and register defines a module under a product. getResourceId turns a triple
 * into the id used to store an instance and, in the decorator, to find its database links.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;

import java.util.Collection;
import java.util.Map;

public interface ProductResourceConfigurationStore
{
    /**
     * In the implementation shown, returns null when no instance matches the triple, and exists
     * relies on that.
     */
    ProductResourceInstance get(String product, String module, String name);
    void create(ProductResourceInstance configuration) throws ProductResourceConfigurationException;
    void update(ProductResourceInstance configuration) throws ProductResourceConfigurationException;
    void delete(String product, String module, String name) throws ProductResourceConfigurationException;
    boolean exists(String product, String module, String name) throws ProductResourceConfigurationException;
    ProductResourceModule getModule(String productName, String moduleName) throws ProductResourceConfigurationException;
    Collection<ProductResourceInstance> list(String product, String module) throws ProductResourceConfigurationException;
    Collection<ProductResourceInstance> listAll() throws ProductResourceConfigurationException;
    Collection<ProductResourceModule> listModules();

    /**
     * Defines or redefines a module with its runtime settings (memory bounds, max active, VM args,
     * Java properties, environment variables, reply timeout) under the named product.
     */
    void register(String productName, String productLabel, String moduleName, String moduleLabel, boolean singleton, int maxActive,
            int minimumMemory, int maximumMemory, String vmargs, Map<String, String> javaProperties,
            Map<String, String> environmentVariables, int replyTimeout) throws ProductResourceConfigurationException;

    /**
     * Used by create and update in the implementation to assign the instance id, and by the
     * decorator to learn the id before deleting.
     */
    String getResourceId(String product, String module, String name);
}
