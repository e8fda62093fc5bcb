// Stand-in for the host's metadata persister contract: writes an entity's metadata to the graph.
package com.pb.spectrum.api.metadata;

public interface MetadataPersister<T> {
    void persist(T entity);

    void remove(T entity);
}
