// Stand-in for the host's report from the runtime that a restriction was used: its id and when.
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.Date;

public class RestrictionUpdate implements Serializable {
    private final String id;
    private Date lastUsedDate;

    public RestrictionUpdate(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }
}
