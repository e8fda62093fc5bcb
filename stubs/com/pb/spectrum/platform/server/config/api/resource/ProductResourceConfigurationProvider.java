// Stand-in for the host's product-resource API: reads of resource configurations.
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Collection;

public interface ProductResourceConfigurationProvider {
    ProductResourceConfiguration get(ProductResourceIdentifier resourceId) throws ProductResourceConfigurationException;

    Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product, String module) throws ProductResourceConfigurationException;
}
