// Stand-in for the host's registration of a view archive, known by its name.
package com.pb.spectrum.platform.server.config.api.viewarchive;

import java.io.Serializable;

public class ViewArchiveRegistration implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
