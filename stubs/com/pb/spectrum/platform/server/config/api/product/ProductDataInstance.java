// Stand-in for the host's product-data entity type (the far end of a resource's USES_DB link).
package com.pb.spectrum.platform.server.config.api.product;

public class ProductDataInstance {
}
