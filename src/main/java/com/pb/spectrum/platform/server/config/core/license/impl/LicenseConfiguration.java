/*
 * Wraps the licence for storage as a node entity. The id is fixed at "1", so every instance
 * carries the same id and only the licence differs.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.config.api.license.License;

import java.io.Serializable;

/**
 * Object stored in the licence cache: the one licence, always under the id "1".
 */
@NodeEntity(name = "LicenseConfiguration")
public class LicenseConfiguration implements Serializable {

    @Id
    private final String id = "1";

    @Property
    private License license;

    /**
     * The licence can be replaced later through setLicense; the id never changes.
     */
    public LicenseConfiguration(License license) {
        this.license = license;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }
}
