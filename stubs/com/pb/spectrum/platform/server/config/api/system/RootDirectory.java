// Stand-in for the host's server root directory: a named path on this machine.
package com.pb.spectrum.platform.server.config.api.system;

import java.io.Serializable;

public class RootDirectory implements Serializable {
    private String id;
    private String name;
    private String path;

    public RootDirectory(String name, String path) {
        this.name = name;
        this.path = path;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return name + "=" + path;
    }
}
