/*
 * Serializable holder for pool settings: a default size of 8, an exhausted action that starts at
 * Block, and a map of per-service sizes. Equality, hashing and toString cover all three.
 */
package com.pb.spectrum.platform.server.config.core.service.impl;

import com.pb.spectrum.platform.server.config.core.service.PoolExhaustedAction;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ServicePoolConfiguration implements Serializable {

    private int defaultDataflowPoolSize = 8;
    private PoolExhaustedAction dataflowPoolExhaustedAction = PoolExhaustedAction.Block;
    /**
     * ConcurrentHashMap rejects null keys and values, so this default map cannot hold a null entry
     * meaning "use the default"; the setter may swap in any map.
     */
    private Map<String, Integer> dataflowPoolSizes = new ConcurrentHashMap<>();

    public int getDefaultDataflowPoolSize() {
        return defaultDataflowPoolSize;
    }

    public void setDefaultDataflowPoolSize(int defaultDataflowPoolSize) {
        this.defaultDataflowPoolSize = defaultDataflowPoolSize;
    }

    public PoolExhaustedAction getDataflowPoolExhaustedAction() {
        return dataflowPoolExhaustedAction;
    }

    public void setDataflowPoolExhaustedAction(PoolExhaustedAction dataflowPoolExhaustedAction) {
        this.dataflowPoolExhaustedAction = dataflowPoolExhaustedAction;
    }

    /**
     * Returns the live map, so changes made through it also change this object's equality and
     * hash.
     */
    public Map<String, Integer> getDataflowPoolSizes() {
        return dataflowPoolSizes;
    }

    public void setDataflowPoolSizes(Map<String, Integer> dataflowPoolSizes) {
        this.dataflowPoolSizes = dataflowPoolSizes;
    }

    /**
     * The action is an enum, so comparing by identity is enough; the maps are compared by entries,
     * so maps of different classes with the same contents are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServicePoolConfiguration that = (ServicePoolConfiguration) o;
        return defaultDataflowPoolSize == that.defaultDataflowPoolSize &&
                dataflowPoolExhaustedAction == that.dataflowPoolExhaustedAction &&
                Objects.equals(dataflowPoolSizes, that.dataflowPoolSizes);
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(defaultDataflowPoolSize, dataflowPoolExhaustedAction, dataflowPoolSizes);
    }

    @Override
    public String toString() {
        return "ServicePoolConfiguration{" +
                "defaultDataflowPoolSize=" + defaultDataflowPoolSize +
                ", dataflowPoolExhaustedAction=" + dataflowPoolExhaustedAction +
                ", dataflowPoolSizes=" + dataflowPoolSizes +
                '}';
    }
}
