// Stand-in for the host's activity location that holds its own data location (or none yet).
package com.pb.spectrum.platform.server.config.api.processflow;

public class ConcreteActivityLocation extends ActivityInterfaceLocation {
    private DataSourceInterfaceLocation location;

    @Override
    public DataSourceInterfaceLocation getLocation() {
        return location;
    }

    public void setLocation(DataSourceInterfaceLocation location) {
        this.location = location;
    }
}
