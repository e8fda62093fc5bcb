// Stand-in for the host's activity location that refers to another location and uses its data location.
package com.pb.spectrum.platform.server.config.api.processflow;

public class RefActivityLocation extends ActivityInterfaceLocation {
    private ActivityInterfaceLocation ref;

    public ActivityInterfaceLocation getRef() {
        return ref;
    }

    public void setRef(ActivityInterfaceLocation ref) {
        this.ref = ref;
    }

    @Override
    public DataSourceInterfaceLocation getLocation() {
        return ref.getLocation();
    }
}
