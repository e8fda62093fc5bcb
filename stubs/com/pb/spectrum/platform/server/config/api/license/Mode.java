// Stand-in for the host's feature mode: a name, its info XML and its restrictions, at most one per
// type name.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Mode implements Serializable {
    private String name;
    private String info;
    private final List<Restriction> restrictions = new ArrayList<>();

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

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public Restriction getRestriction(String typeName) {
        return restrictions.stream().filter(r -> r.getTypeName().equals(typeName)).findFirst().orElse(null);
    }

    public void addRestriction(Restriction restriction) {
        restrictions.add(restriction);
    }

    public void removeRestriction(String typeName) {
        restrictions.remove(getRestriction(typeName));
    }
}
