// Stand-in for the host's separator store: in memory, by separator key; it keeps and hands out copies.
package com.pb.spectrum.platform.server.config.persistence.api.dataserver;

import com.pb.spectrum.productsdk.api.separator.Separator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class DataServerPersistenceManager {
    private final Map<String, Separator> separators = new ConcurrentHashMap<>();

    public void save(Separator separator) {
        separators.put(separator.getKey(), SerializationUtils.clone(separator));
    }

    public void delete(String key) {
        separators.remove(key);
    }

    public Separator findById(String key) {
        Separator separator = separators.get(key);
        return separator == null ? null : SerializationUtils.clone(separator);
    }

    public List<Separator> listSeparators(int type) {
        return separators.values().stream().filter(s -> s.getType() == type).map(SerializationUtils::clone)
                .collect(Collectors.toList());
    }
}
