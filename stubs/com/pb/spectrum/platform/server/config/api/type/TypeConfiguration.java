// Stand-in for the host's type definition: a name, its class and its child types (beans in types files).
package com.pb.spectrum.platform.server.config.api.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class TypeConfiguration implements Serializable {
    private String name;
    private String typeClassname;
    private Collection<TypeConfiguration> childTypeConfigurations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeClassname() {
        return typeClassname;
    }

    public void setTypeClassname(String typeClassname) {
        this.typeClassname = typeClassname;
    }

    public Collection<TypeConfiguration> getChildTypeConfigurations() {
        return childTypeConfigurations;
    }

    public void setChildTypeConfigurations(Collection<TypeConfiguration> childTypeConfigurations) {
        this.childTypeConfigurations = childTypeConfigurations;
    }
}
