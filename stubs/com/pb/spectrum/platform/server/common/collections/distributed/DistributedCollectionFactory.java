// Stand-in for the host's factory of cluster-wide collections: one concurrent map per name.
package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedCollectionFactory {
    private final Map<String, Map<?, ?>> maps = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> createMap(String name) {
        return (Map<K, V>) maps.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }
}
