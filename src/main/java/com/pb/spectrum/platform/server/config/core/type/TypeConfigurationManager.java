/*
 * Joins single-configuration lookup, listing of configurations and the TypeMap contract into one
 * interface. It declares getTypeConfigurations to return every registered Type Configuration as a
 * collection.
 */
package com.pb.spectrum.platform.server.config.core.type;

import com.g1.dcg.stage.type.TypeMap;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationListProvider;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationProvider;

import java.util.Collection;

public interface TypeConfigurationManager extends TypeConfigurationProvider, TypeConfigurationListProvider, TypeMap {

    /**
     * {@inheritDoc}
     */
    TypeConfiguration getTypeConfiguration(String typeName);

    /**
     * Retrieve registered Type Configurations
     * @return collection of Type Configurations
     */
    public Collection<TypeConfiguration> getTypeConfigurations();
}
