// Stand-in for the host's licence: its header and its modules; features are found by id across
// the modules.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class License implements Serializable {
    public static String LICENSE_VERSION = "1.0";

    private String name;
    private String creationDate;
    private String version;
    private String osType;
    private String hostName;
    private int cpuLimit = -1;
    private String info;
    private final List<Module> modules = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(int cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Module> getModules() {
        return modules;
    }

    public Module getModule(String name) {
        return modules.stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
    }

    public void addModule(Module module) {
        modules.add(module);
    }

    public void removeModule(String name) {
        modules.remove(getModule(name));
    }

    public Feature getFeature(String featureId) {
        return modules.stream().flatMap(m -> m.getFeatures().stream())
                .filter(f -> featureId.equals(f.getId())).findFirst().orElse(null);
    }
}
