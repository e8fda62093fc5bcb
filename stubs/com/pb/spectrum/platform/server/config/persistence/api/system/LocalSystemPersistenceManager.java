// Stand-in for the host's root-directory store: in memory, giving each new directory an id, storing
// and handing out copies.
package com.pb.spectrum.platform.server.config.persistence.api.system;

import com.pb.spectrum.platform.server.config.api.system.RootDirectory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class LocalSystemPersistenceManager {
    private final Map<String, RootDirectory> directories = new ConcurrentSkipListMap<>();

    /** Stores the directory, giving it an id when it has none. */
    public void save(RootDirectory directory) {
        if (directory.getId() == null) {
            directory.setId(UUID.randomUUID().toString());
        }
        directories.put(directory.getId(), SerializationUtils.clone(directory));
    }

    public RootDirectory findById(String id) {
        RootDirectory directory = directories.get(id);
        return directory == null ? null : SerializationUtils.clone(directory);
    }

    public RootDirectory findByName(String name) {
        return directories.values().stream().filter(d -> d.getName().equals(name)).findFirst().map(SerializationUtils::clone).orElse(null);
    }

    public Iterable<RootDirectory> findAll() {
        return directories.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public void deleteById(String id) {
        directories.remove(id);
    }
}
