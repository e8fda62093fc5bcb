// Stand-in for the host's stores of lineage entities: the entities persisted and not deleted.
package com.pb.spectrum.platform.server.config.persistence.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataEntityStore<T> {
    private final List<T> entities = new CopyOnWriteArrayList<>();

    public void persist(T entity) {
        entities.add(entity);
    }

    public void delete(T entity) {
        entities.remove(entity);
    }

    public List<T> getEntities() {
        return entities;
    }
}
