// Stand-in for the host's input or output location of an activity: its id, its name and where the data is.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public abstract class ActivityInterfaceLocation implements Serializable {
    private String name;
    private String locationId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public abstract DataSourceInterfaceLocation getLocation();
}
