// Stand-in for the host's product-resource configuration: what a caller gives and gets for one
// resource instance.
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Map;

public class ProductResourceConfiguration {
    private final String product;
    private final String productLabel;
    private final String module;
    private final String moduleLabel;
    private final String name;
    private final Map<String, String> properties;
    private final int maxActive;
    private final boolean override;
    private final int minimumMemory;
    private final int maximumMemory;
    private String vmargs;
    private Map<String, String> javaProperties;
    private Map<String, String> environmentVariables;
    private final int replyTimeout;

    public ProductResourceConfiguration(String product, String productLabel, String module, String moduleLabel,
            String name, Map<String, String> properties, int maxActive, boolean override, int minimumMemory,
            int maximumMemory, String vmargs, Map<String, String> javaProperties,
            Map<String, String> environmentVariables, int replyTimeout) {
        this.product = product;
        this.productLabel = productLabel;
        this.module = module;
        this.moduleLabel = moduleLabel;
        this.name = name;
        this.properties = properties;
        this.maxActive = maxActive;
        this.override = override;
        this.minimumMemory = minimumMemory;
        this.maximumMemory = maximumMemory;
        this.vmargs = vmargs;
        this.javaProperties = javaProperties;
        this.environmentVariables = environmentVariables;
        this.replyTimeout = replyTimeout;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public boolean isOverride() {
        return override;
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

    public void setVmargs(String vmargs) {
        this.vmargs = vmargs;
    }

    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }

    public void setJavaProperties(Map<String, String> javaProperties) {
        this.javaProperties = javaProperties;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }

    @Override
    public String toString() {
        return product + "/" + module + "/" + name + properties;
    }
}
