// Stand-in for the host's configuration of a service: its name, its attributes (option values by
// option name) and its option defaults.
package com.pb.spectrum.platform.server.config.api.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServiceConfiguration implements Serializable {
    private final String name;
    private Map<String, String> attributes = new HashMap<>();
    private final Map<String, Object> optionDefaults = new HashMap<>();

    public ServiceConfiguration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, Object> getOptionDefaults() {
        return optionDefaults;
    }

    /** Takes the other service's attributes and option defaults in place of its own. */
    public void overwriteAttributes(ServiceConfiguration from) {
        attributes = new HashMap<>(from.attributes);
        optionDefaults.clear();
        optionDefaults.putAll(from.optionDefaults);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceConfiguration other && Objects.equals(name, other.name)
                && Objects.equals(attributes, other.attributes) && optionDefaults.equals(other.optionDefaults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, attributes, optionDefaults);
    }

    @Override
    public String toString() {
        return "ServiceConfiguration{" + name + ", " + attributes + "}";
    }
}
