// Stand-in for the host's summary of a stored version, with whether it is the exposed one.
package com.pb.spectrum.platform.server.config.api.versioning;

import java.io.Serializable;
import java.util.Date;

public class VersionDescriptor implements Serializable {
    private final Version version;
    private final boolean exposed;

    public VersionDescriptor(Version version, boolean exposed) {
        this.version = version;
        this.exposed = exposed;
    }

    public String getId() {
        return version.getId();
    }

    public String getVersionName() {
        return version.getVersionName();
    }

    public String getVersionComment() {
        return version.getVersionComment();
    }

    public String getCreatedBy() {
        return version.getCreatedBy();
    }

    public Date getCreatedDate() {
        return version.getCreatedDate();
    }

    public boolean isExposed() {
        return exposed;
    }
}
