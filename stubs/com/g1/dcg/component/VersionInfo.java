// Stand-in for the host's version entry: a named version with attributes and child entries.
package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VersionInfo implements Serializable {
    private String name;
    private String version;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<VersionInfo> versionInfos = new ArrayList<>();

    public VersionInfo() {
    }

    public VersionInfo(String name) {
        this.name = name;
    }

    public VersionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public List<VersionInfo> getVersionInfos() {
        return versionInfos;
    }

    public void addVersionInfo(VersionInfo child) {
        versionInfos.add(child);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionInfo v && Objects.equals(name, v.name) && Objects.equals(version, v.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
