// Stand-in for the host's licensed module: a name, its info XML and its features, found by name.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Module implements Serializable {
    private String name;
    private String info;
    private final List<Feature> features = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public Feature getFeature(String name) {
        return features.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    public void addFeature(Feature feature) {
        features.add(feature);
    }

    public void removeFeature(String name) {
        features.remove(getFeature(name));
    }
}
