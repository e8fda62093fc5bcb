// Stand-in for the host's product-data runtime publisher: keeps the extraction locations it was
// told of.
package com.pb.spectrum.platform.server.runtime.api.datamanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductDataRuntimePublisher {
    private final List<String> extractionLocations = new CopyOnWriteArrayList<>();

    public void registerExtractionLocation(String path) {
        extractionLocations.add(path);
    }

    public List<String> getExtractionLocations() {
        return extractionLocations;
    }
}
