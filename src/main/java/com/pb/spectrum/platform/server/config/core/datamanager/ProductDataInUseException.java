/*
 * Exception for refusing to delete product data that existing product resources still reference.
 * The message names those resources.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;

import java.util.Collection;
import java.util.stream.Collectors;

public class ProductDataInUseException extends ProductDataException {

    public ProductDataInUseException(Collection<ProductResourceInstance> resources) {
        super(formatMessage(resources));
    }

    private static String formatMessage(Collection<ProductResourceInstance> resources) {
        // A null collection yields only the base sentence. Otherwise the names are appended in
        // brackets with no space before them, so resources A and B give "...cannot be deleted[A,
        // B]", and an empty collection gives "[]".
        return "Data is referenced by existing product resources and cannot be deleted" +          (resources == null ? "" :
            "[" + resources.stream().map(r -> r.getName()).collect(Collectors.joining(", ")) + "]");
    }

}
