// Stand-in for the host's licensed feature: an id ("F<n>"), a name, an enabled flag, its info XML
// and its modes, found by name.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Feature implements Serializable {
    private String id;
    private String name;
    private boolean enabled;
    private String info;
    private final List<Mode> modes = new ArrayList<>();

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

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Mode> getModes() {
        return modes;
    }

    public Mode getMode(String name) {
        return modes.stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
    }

    public void addMode(Mode mode) {
        modes.add(mode);
    }

    public void removeMode(String name) {
        modes.remove(getMode(name));
    }
}
