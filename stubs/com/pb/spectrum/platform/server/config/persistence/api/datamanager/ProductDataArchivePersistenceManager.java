// Stand-in for the host's product-data archive-location store: in memory, path by name.
package com.pb.spectrum.platform.server.config.persistence.api.datamanager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductDataArchivePersistenceManager {
    private final Map<String, String> locations = new ConcurrentHashMap<>();

    public String getPath(String name) {
        return locations.get(name);
    }

    public void save(String name, String path) {
        locations.put(name, path);
    }

    /** Removes the location and returns its path (null when unknown). */
    public String delete(String name) {
        return locations.remove(name);
    }

    public Map<String, String> listArchiveLocations() {
        return new HashMap<>(locations);
    }
}
