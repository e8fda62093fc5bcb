// Stand-in for the host's product-resource module: the kind of resource a product offers, with
// the defaults its instances start from.
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Map;

public class ProductResourceModule implements Serializable {
    private String id;
    private final String name;
    private final String label;
    private final boolean singleton;
    private final int maxActive;
    private final int minimumMemory;
    private final int maximumMemory;
    private final String vmargs;
    private final Map<String, String> javaProperties;
    private final Map<String, String> environmentVariables;
    private final int replyTimeout;
    private final ProductResourceProduct product;

    public ProductResourceModule(String name, String label, boolean singleton, int maxActive, int minimumMemory,
            int maximumMemory, String vmargs, Map<String, String> javaProperties,
            Map<String, String> environmentVariables, int replyTimeout, ProductResourceProduct product) {
        this.name = name;
        this.label = label;
        this.singleton = singleton;
        this.maxActive = maxActive;
        this.minimumMemory = minimumMemory;
        this.maximumMemory = maximumMemory;
        this.vmargs = vmargs;
        this.javaProperties = javaProperties;
        this.environmentVariables = environmentVariables;
        this.replyTimeout = replyTimeout;
        this.product = product;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public int getMinimumMemory() {
        return minimumMemory;
    }

    public int getMaximumMemory() {
        return maximumMemory;
    }

    public String getVmargs() {
        return vmargs;
    }

    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }

    public ProductResourceProduct getProduct() {
        return product;
    }
}
