// Stand-in for the host's publisher of the licence to the runtime nodes: keeps what it got.
package com.pb.spectrum.platform.server.runtime.api.license;

import com.pb.spectrum.platform.server.config.api.license.License;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class LicenseRuntimePublisher {
    private final List<License> published = new CopyOnWriteArrayList<>();

    public void updateLicense(License license) {
        published.add(SerializationUtils.clone(license));
    }

    public List<License> getPublished() {
        return published;
    }
}
