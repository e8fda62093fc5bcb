// Stand-in for the host's stored product-resource instance: its settings, its module and the
// artifacts (version, expiration, stages) adopted from the first runtime node that created it.
package com.pb.spectrum.platform.server.config.api.resource;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductResourceInstance implements Serializable {
    private String id;
    private String name;
    private int maxActive;
    private Map<String, String> properties;
    private boolean override;
    private int minimumMemory;
    private int maximumMemory;
    private String vmargs;
    private int replyTimeout;
    private Map<String, String> javaProperties;
    private Map<String, String> environmentVariables;
    private ProductResourceModule module;
    private List<StageMetadata> stageMetadatas = new ArrayList<>();
    private VersionInfo versionInfo;
    private ExpirationInfo expirationInfo;

    public ProductResourceInstance() {
    }

    public ProductResourceInstance(String name, int maxActive, Map<String, String> properties, int minimumMemory,
            int maximumMemory, String vmargs, Map<String, String> javaProperties,
            Map<String, String> environmentVariables, int replyTimeout, ProductResourceModule module) {
        this.name = name;
        this.maxActive = maxActive;
        this.properties = properties;
        this.minimumMemory = minimumMemory;
        this.maximumMemory = maximumMemory;
        this.vmargs = vmargs;
        this.javaProperties = javaProperties;
        this.environmentVariables = environmentVariables;
        this.replyTimeout = replyTimeout;
        this.module = module;
    }

    public String getProductName() {
        return module.getProduct().getName();
    }

    public String getModuleName() {
        return module.getName();
    }

    /** True once artifacts from a runtime node have been adopted. */
    public boolean hasBeenUpdated() {
        return versionInfo != null || expirationInfo != null || !stageMetadatas.isEmpty();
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

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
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

    public ProductResourceModule getModule() {
        return module;
    }

    public void setModule(ProductResourceModule module) {
        this.module = module;
    }

    public List<StageMetadata> getStageMetadatas() {
        return stageMetadatas;
    }

    public void setStageMetadatas(List<StageMetadata> stageMetadatas) {
        this.stageMetadatas = stageMetadatas == null ? new ArrayList<>() : new ArrayList<>(stageMetadatas);
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public ExpirationInfo getExpirationInfo() {
        return expirationInfo;
    }

    public void setExpirationInfo(ExpirationInfo expirationInfo) {
        this.expirationInfo = expirationInfo;
    }
}
