// Stand-in for the host's data location read from or written to a URL.
package com.pb.spectrum.platform.server.config.api.processflow;

public class StreamDataSourceLocation implements DataSourceInterfaceLocation {
    private String locationId;
    private String url;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
