package com.pb.spectrum.platform.server.config.core.license;

import com.pb.spectrum.api.remoting.RemoteManagerMethod;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;

import java.net.URL;

/**
 * Manages the single license configuration entry and exposes key deployment and periodic
 * restriction updates.
 */
public interface LicenseConfigurationManager extends LicenseConfigurationProvider {
    /**
     * ACL type name, also used as the object id in the permission checks on license reads and
     * writes.
     */
    public final static String LICENSE_ACL_TYPE = "Platform.License";

    public String getLicenseXML() throws LicenseConfigurationException;

    /**
     * Pass in a URL to a license key to update the current license configuration.
     *
     * @param keyFileUrl
     * @throws LicenseConfigurationException
     */
    public void deployLicenseKey(URL keyFileUrl) throws LicenseConfigurationException;

    /**
     * Deploy a license key.
     *
     * @param licenseKey
     */
    public void deployLicenseKey(LicenseKey licenseKey) throws LicenseKeyInstallException;
    /**
     * Invoked asynchronously through remoting, so callers do not wait for the cache update and
     * republish.
     */
    @RemoteManagerMethod(async = true)
    public void updateConfiguration();
}
