// Stand-in for the component SDK's description of a product resource module, declared as a bean in a CAR.
package com.g1.dcg.component.remote;

import java.util.Map;

public class ProductResourceSpecification {
    private String name;
    private String label;
    private boolean singleton;
    private int maxActive;
    private int minimumMemory;
    private int maximumMemory;
    private String vmargs;
    private int replyTimeout;
    private Map<String, String> javaProperties;
    private Map<String, String> environmentVariables;
    private Map<String, String> windowsJavaProperties;
    private Map<String, String> windowsEnvironmentVariables;
    private Map<String, String> unixJavaProperties;
    private Map<String, String> unixEnvironmentVariables;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMinimumMemory() {
        return minimumMemory;
    }

    public void setMinimumMemory(int minimumMemory) {
        this.minimumMemory = minimumMemory;
    }

    public int getMaximumMemory() {
        return maximumMemory;
    }

    public void setMaximumMemory(int maximumMemory) {
        this.maximumMemory = maximumMemory;
    }

    public String getVmargs() {
        return vmargs;
    }

    public void setVmargs(String vmargs) {
        this.vmargs = vmargs;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }

    public void setReplyTimeout(int replyTimeout) {
        this.replyTimeout = replyTimeout;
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

    public Map<String, String> getWindowsJavaProperties() {
        return windowsJavaProperties;
    }

    public void setWindowsJavaProperties(Map<String, String> windowsJavaProperties) {
        this.windowsJavaProperties = windowsJavaProperties;
    }

    public Map<String, String> getWindowsEnvironmentVariables() {
        return windowsEnvironmentVariables;
    }

    public void setWindowsEnvironmentVariables(Map<String, String> windowsEnvironmentVariables) {
        this.windowsEnvironmentVariables = windowsEnvironmentVariables;
    }

    public Map<String, String> getUnixJavaProperties() {
        return unixJavaProperties;
    }

    public void setUnixJavaProperties(Map<String, String> unixJavaProperties) {
        this.unixJavaProperties = unixJavaProperties;
    }

    public Map<String, String> getUnixEnvironmentVariables() {
        return unixEnvironmentVariables;
    }

    public void setUnixEnvironmentVariables(Map<String, String> unixEnvironmentVariables) {
        this.unixEnvironmentVariables = unixEnvironmentVariables;
    }
}
