/*
 * Keeps the single platform license in an entity cache under one fixed key, and lets callers read
 * it, disable features, deploy license keys and record restriction usage. Every change follows the
 * same path: lock the cache entry, get the license, change it in place, put it back, publish it
 * through the runtime publisher, then unlock in a finally block. Restriction usage is not applied
 * at once. updateRestriction queues it in a map. Later, updateConfiguration drains that map into
 * updateRestrictions, or refreshes the last-applied dates when nothing has been queued for more
 * than a day. start must run before any other method, because it creates the cache entry that
 * every other method reads.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.PlatformMapping;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.RestrictionUpdate;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKey;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyLoader;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyProcessor;
import com.pb.spectrum.platform.server.config.core.license.impl.marshall.LicenseMarshaller;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Exposed as a JMX managed bean, so getLicenseXML can also be read as a managed attribute.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=LicenseConfigurationManager",
        description = "License Configuration Manager")
public class LicenseConfigurationManagerImpl implements LicenseConfigurationManager,
        PlatformMappingConfigurationProvider {

    private final static Logger logger = LoggerFactory.getLogger(LicenseConfigurationManager.class);
    /**
     * This is the only key ever used with licenseCache, so all lock, get and put calls go to the
     * same single entry.
     */
    private final static String LICENSE_ID = "1";

    /**
     * The collaborators below are injected through setters and are not null-checked; each must be
     * set before start or any other method is called.
     */
    private LicenseRuntimePublisher licenseRuntimePublisher;
    private EntityCache<String, LicenseConfiguration> licenseCache;
    private LicenseKeyLoader licenseKeyLoader;
    private LicenseKeyProcessor licenseKeyProcessor;
    private AclConfigurationManager aclConfigurationManager;

    /**
     * Holds pending restriction updates keyed by restriction id, so several updates to one
     * restriction merge into one entry. updateRestriction fills it and updateConfiguration drains
     * it.
     */
    private final Map<String, RestrictionUpdate> restrictionUpdatesMap =
            Collections.synchronizedMap(new HashMap<String, RestrictionUpdate>());
    /**
     * Epoch milliseconds of the last updateRestrictions run. Because it starts at 0, the first
     * updateConfiguration call with nothing queued always triggers a date refresh.
     */
    private long lastUpdate = 0;

    public void setLicenseRuntimePublisher(LicenseRuntimePublisher licenseRuntimePublisher) {
        this.licenseRuntimePublisher = licenseRuntimePublisher;
    }

    public void setLicenseCache(EntityCache<String, LicenseConfiguration> licenseCache) {
        this.licenseCache = licenseCache;
    }

    public void setLicenseKeyLoader(LicenseKeyLoader licenseKeyLoader) {
        this.licenseKeyLoader = licenseKeyLoader;
    }

    public void setLicenseKeyProcessor(LicenseKeyProcessor licenseKeyProcessor) {
        this.licenseKeyProcessor = licenseKeyProcessor;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        aclConfigurationManager = mgr;
    }

    @SystemMethod
    public void start() {
        // register license acl type
        aclConfigurationManager.registerType(LICENSE_ACL_TYPE, 1, true);

        // create Ace for platform
        aclConfigurationManager.createAce(LICENSE_ACL_TYPE, LICENSE_ACL_TYPE);

        // as for now, there is only one entry in license configuration
        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try {
            // The lock is held across the null check and the put, so two concurrent starts cannot
            // both create a license.
            if (licenseConfiguration == null) {

                // create empty license
                licenseConfiguration = createLicense();
                licenseCache.put(licenseConfiguration);
            }
        } finally {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    public void stop() {
    }

    /**
     * Disable the given feature without actually removing it from the license.
     * 
     * @param featureId
     */
    public synchronized void disableFeature(String featureId) throws LicenseConfigurationException {
        // Synchronized and cache-locked. If the feature id is unknown, the method throws before
        // any put or publish, and the finally block still releases the lock.
        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try {
            License license = licenseConfiguration.getLicense();
            Feature feature = license.getFeature(featureId);
            if (feature == null) {
                throw new LicenseConfigurationException("No feature found with ID=" + featureId);
            }
            // Only the enabled flag changes; the feature, its modes and its id stay in the
            // license.
            feature.setEnabled(false);
            licenseConfiguration.setLicense(license);
            licenseCache.put(licenseConfiguration);

            // update the publisher
            licenseRuntimePublisher.updateLicense(license);
        } finally {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Stamps the current time on every restriction whose last-applied date is null or earlier than
     * now. For example, a date of yesterday becomes now, while a date later than now is left
     * alone. A null license is ignored.
     */
    private void updateLastAppliedDate(License license) {
        if (license == null)
            return;
        Date currentDate = new Date();
        for (Module module : license.getModules()) {
            for (Feature feature : module.getFeatures()) {
                for (Mode mode : feature.getModes()) {
                    for (Restriction restriction : mode.getRestrictions()) {
                        Date lastAppliedDate = restriction.getLastAppliedDate();
                        if (lastAppliedDate == null || lastAppliedDate.compareTo(currentDate) < 0) {
                            restriction.setLastAppliedDate(currentDate);
                        }
                    }
                }
            }
        }
    }

    @Override
    @PreAuthorize(value = "hasPermission('" + LICENSE_ACL_TYPE + "', '" + LICENSE_ACL_TYPE + "', 'READ')")
    public License getLicense() {
        try {
            // The result of lockAndGet is not null-checked, so this relies on start having created
            // the entry.
            LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
            return licenseConfiguration.getLicense();
        } finally {
            licenseCache.unlock(LICENSE_ID);
        }
    }

    @Override
    @ManagedAttribute(description = "Get the XML representation of the License.")
    @PreAuthorize(value = "hasPermission('" + LICENSE_ACL_TYPE + "', '" + LICENSE_ACL_TYPE + "', 'READ')")
    public String getLicenseXML() throws LicenseConfigurationException {
        // Builds its result from getLicense, so the XML shows whatever license the cache currently
        // holds.
        LicenseMarshaller licenseMarshaller = new LicenseMarshaller();
        return licenseMarshaller.marshall(getLicense());
    }

    /**
     * @see com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider#getPlatformMapping()
     */
    public PlatformMapping getPlatformMapping() {
        // The name has no leading slash, so it resolves against the package of
        // LicenseConfigurationManager, and a fresh copy is unmarshalled on each call.
        InputStream inputStream =
                LicenseConfigurationManager.class
                        .getResourceAsStream("platformMapping.xml");
        return JAXB.unmarshal(inputStream, PlatformMapping.class);
    }

    @Override
    public void deployLicenseKey(URL keyFileUrl) throws LicenseConfigurationException {
        // The loader decrypts, converts, parses and validates the key; any failure there surfaces
        // as LicenseConfigurationException before the cache is touched.
        LicenseKey licenseKey = licenseKeyLoader.loadLicenseKey(keyFileUrl);
        deployLicenseKey(licenseKey);
    }

    @Override
    @PreAuthorize(value = "hasPermission('" + LICENSE_ACL_TYPE + "', '" + LICENSE_ACL_TYPE + "', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update",
            exceptionConvertsToError = true, objectId = "license", objectType = "License Key",
            tags = { "Configuration", "License" })
    public void deployLicenseKey(LicenseKey licenseKey) throws LicenseKeyInstallException {
        // get existing license
        LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
        try {
            // The processor gets the license object itself. That same object is then stored and
            // published, so whatever the processor changed on it is what gets committed.
            License license = licenseConfiguration.getLicense();
            // process key
            licenseKeyProcessor.process(licenseKey, license);

            // If process throws, this line and everything after it in the try are skipped, so the
            // stored license is not replaced and the publisher is not told; the lock is still
            // released.
            if (logger.isInfoEnabled()) {
                logger.info("License key processed successfully.");
            }

            // commit changes back into the repository
            licenseConfiguration.setLicense(license);
            licenseCache.put(licenseConfiguration);

            //  update the service publisher
            licenseRuntimePublisher.updateLicense(license);
        } finally {
            licenseCache.unlock(LICENSE_ID);
        }
    }    

    @Override
    @PreAuthorize(value = "hasPermission('" + LICENSE_ACL_TYPE + "', '" + LICENSE_ACL_TYPE + "', 'WRITE')")
    public void updateConfiguration() {
        // 24 * 60 * 60 * 1000 below equals 86,400,000 milliseconds, one day.
        final long started = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("updateConfiguration started");
        }

        try {
            // Queued updates take priority, and updateRestrictions also refreshes the dates, so no
            // separate date refresh is needed in this branch.
            if (restrictionUpdatesMap.size() > 0) {
                // A snapshot of the values is passed on, so the loop in updateRestrictions does
                // not iterate the live map while updateRestriction may be adding to it.
                final Collection<RestrictionUpdate> restrictionUpdates =
                        new ArrayList<RestrictionUpdate>(restrictionUpdatesMap.values());
                updateRestrictions(restrictionUpdates);
                // Clearing comes after the update; if updateRestrictions throws, the queued
                // updates stay in the map and are tried again on the next call.
                restrictionUpdatesMap.clear();
            } else if ((System.currentTimeMillis() - lastUpdate) > 24 * 60 * 60 * 1000) {
                // no restriction updates; refresh the last applied dates once a day
                updateRestrictions(Collections.<RestrictionUpdate> emptyList());
            }
        } catch (final Throwable e) {
            // All failures, even Errors, are logged and swallowed, so the async caller never sees
            // them.
            logger.error("Exception during license update: {}", new Object[] { e.getMessage() });
        } finally {
            logger.debug("updateConfiguration ended {}", System.currentTimeMillis() - started);
        }
    }

    /**
     * For each update it scans every restriction of every mode, feature and module and matches on
     * restriction id. Only a UsageRestriction is changed: its usages are increased by the update's
     * count, so a usage of 10 with a queued count of 5 becomes 15. Other matching restriction
     * types are left as they are.
     */
    private void updateRestrictions(Collection<RestrictionUpdate> updates) {
        assert updates != null;

        if (logger.isDebugEnabled()) {
            logger.debug("updateRestrictions({})", new Object[] { updates.size() });
        }

        try {
            LicenseConfiguration licenseConfiguration = licenseCache.lockAndGet(LICENSE_ID);
            License license = licenseConfiguration.getLicense();

            // process updates
            for (final RestrictionUpdate update : updates) {
                for (final Module module : license.getModules()) {
                    for (final Feature feature : module.getFeatures()) {
                        for (final Mode mode : feature.getModes()) {
                            for (final Restriction restriction : mode.getRestrictions()) {
                                // Each restriction id is compared with the update id, so an id
                                // that appears in several modes has every occurrence updated.
                                if (restriction.getId().equals(update.getId())) {

                                    if (restriction instanceof UsageRestriction) {
                                        assert update instanceof UsageRestrictionUpdate;
                                        long count = ((UsageRestriction)restriction).getUsages();
                                        count += ((UsageRestrictionUpdate)update).getCount();
                                        ((UsageRestriction)restriction).setUsages(count);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // process expiration dates
            updateLastAppliedDate(license);

            // Dates are refreshed after all counts are applied, then the whole license is stored
            // and published once.
            licenseConfiguration.setLicense(license);
            licenseCache.put(licenseConfiguration);

            //  update the service publisher
            licenseRuntimePublisher.updateLicense(license);

        } finally {
            logger.debug("updateLicenseRestrictions(done)");
            // lastUpdate is set in the finally block, so even a failed run restarts the one-day
            // wait before the next idle date refresh.
            lastUpdate = System.currentTimeMillis();
            licenseCache.unlock(LICENSE_ID);
        }
    }

    /**
     * Enqueues an <tt>updateRestriction</tt> request.
     * 
     * @param restrictionUpdate
     */
    public void updateRestriction(RestrictionUpdate restrictionUpdate) {
        // Merges by restriction id. The first update for an id is stored as is. Later ones copy
        // their last-used date onto the stored update and, for usage updates, pass their count to
        // its incrementCount. The license itself only changes when updateConfiguration runs.
        final RestrictionUpdate existingRestrictionUpdate =
                (RestrictionUpdate)restrictionUpdatesMap.get(restrictionUpdate.getId());
        if (existingRestrictionUpdate == null) {
            restrictionUpdatesMap.put(restrictionUpdate.getId(), restrictionUpdate);
        } else {
            existingRestrictionUpdate.setLastUsedDate(restrictionUpdate.getLastUsedDate());
            if (existingRestrictionUpdate instanceof UsageRestrictionUpdate) {
                ((UsageRestrictionUpdate)existingRestrictionUpdate).incrementCount(((UsageRestrictionUpdate)restrictionUpdate)
                        .getCount());
            }
        }
    }

    /**
     * Builds the placeholder license that start stores when the cache is empty; it has no modules,
     * so getFeature and the update loops find nothing in it.
     */
    private LicenseConfiguration createLicense() {
        License license = new License();

        license.setName("License Manager - Auto-generated license");
        // The creation date is kept as Date.toString text in the JVM's default time zone, not as a
        // Date.
        license.setCreationDate(new Date().toString());

        return new LicenseConfiguration(license);
    }
}
