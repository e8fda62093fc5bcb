// Stand-in for the host's file overrides of a module's instance settings (memory, VM arguments,
// Java properties, environment).
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Map;

public class ProductResourceFileOverrides {
    private Map<String, String> environmentVariables;
    private Map<String, String> javaProperties;
    private int maximumMemory;
    private int minimumMemory;
    private String vmargs;

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public Map<String, String> getJavaProperties() {
        return javaProperties;
    }

    public void setJavaProperties(Map<String, String> javaProperties) {
        this.javaProperties = javaProperties;
    }

    public int getMaximumMemory() {
        return maximumMemory;
    }

    public void setMaximumMemory(int maximumMemory) {
        this.maximumMemory = maximumMemory;
    }

    public int getMinimumMemory() {
        return minimumMemory;
    }

    public void setMinimumMemory(int minimumMemory) {
        this.minimumMemory = minimumMemory;
    }

    public String getVmargs() {
        return vmargs;
    }

    public void setVmargs(String vmargs) {
        this.vmargs = vmargs;
    }
}
