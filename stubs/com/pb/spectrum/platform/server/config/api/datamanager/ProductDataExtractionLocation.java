// Stand-in for the host's product-data extraction location: where a product's data is unpacked.
package com.pb.spectrum.platform.server.config.api.datamanager;

import java.io.Serializable;

public record ProductDataExtractionLocation(String getProductName, String getPath) implements Serializable {
}
