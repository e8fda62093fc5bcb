// Stand-in for the host's row of a paged flow listing.
package com.pb.spectrum.platform.server.config.api.flow;

import java.io.Serializable;
import java.util.Date;

public class FlowListDescriptor implements Serializable {
    private final String name;
    private final Date lastModifiedDate;

    public FlowListDescriptor(String name, Date lastModifiedDate) {
        this.name = name;
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getName() {
        return name;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }
}
