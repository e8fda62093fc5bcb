/*
 * Holds the system-wide sort tuning (rows sorted in memory, number of temp files and a compression
 * flag) together with the minimum and maximum for each size. All of these are persistent
 * attributes, and the bounds are also JMX-managed. Setters store raw values without checking them;
 * the size getters clamp on read, so a stored value is not lost when the bounds change. start
 * registers the ACL type named in the WRITE permission checks on the setters.
 * setSystemSortConfiguration applies a whole configuration under the object lock and is audited as
 * an update.
 */
package com.pb.spectrum.platform.server.config.core.sort.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.sort.SortCacheBounds;
import com.pb.spectrum.platform.server.config.core.sort.SortConfigurationBounds;
import com.pb.spectrum.platform.server.config.core.sort.SortConfigurationManager;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(
        objectName = "com.pb.spectrum.platform.configuration:manager=SortConfigurationManager",
        description = "Sort Configuration Manager"
)
@PersistentManager(persistName = "SortConfigurationManager")
public class SortConfigurationManagerImpl implements SortConfigurationManager {
    /**
     * Object type recorded in the audit entry of setSystemSortConfiguration.
     */
    private static final String OBJECT_TYPE = "Sort";
    private AclConfigurationManager aclConfigurationManager;
    /**
     * The default of 10000 lies inside the default bounds of 1000 to 100000.
     */
    @PersistentAttribute
    private int internalCacheSize = 10000;
    @PersistentAttribute
    private int externalCacheSize = 20;
    @PersistentAttribute
    private boolean useCompressedStream = false;
    @PersistentAttribute
    private int minInternalCacheSize = 1000;
    @PersistentAttribute
    private int maxInternalCacheSize = 100000;
    @PersistentAttribute
    private int minExternalCacheSize = 20;
    @PersistentAttribute
    private int maxExternalCacheSize = 1000;

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    @SystemMethod
    public void start() {
        this.aclConfigurationManager.registerType("Platform.System Sort Configuration", 2, true);
    }

    public int getInternalCacheSize() {
        // Clamps on read. With bounds 1000 to 100000, a stored 500 reads as 1000, 250000 reads as
        // 100000, and 10000 comes back unchanged. If the minimum is set above the maximum, a value
        // above the maximum reads as the maximum, which then lies below the minimum.
        return internalCacheSize <= maxInternalCacheSize && internalCacheSize >= minInternalCacheSize ? internalCacheSize
                : (internalCacheSize > maxInternalCacheSize ? maxInternalCacheSize : minInternalCacheSize);
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setInternalCacheSize(int internalCacheSize) throws SortException {
        // No range check here: the raw value is persisted and clamped only when read, so widening
        // the bounds later can bring it back into effect.
        this.internalCacheSize = internalCacheSize;
    }

    public int getExternalCacheSize() {
        // Same clamp for temp files: with the default bounds of 20 to 1000, a stored 5 reads as 20
        // and 5000 reads as 1000.
        return externalCacheSize <= maxExternalCacheSize && externalCacheSize >= minExternalCacheSize ? externalCacheSize
                : (externalCacheSize > maxExternalCacheSize ? maxExternalCacheSize : minExternalCacheSize);
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setExternalCacheSize(int externalCacheSize) throws SortException {
        this.externalCacheSize = externalCacheSize;
    }


    public boolean getUseCompressedStream() {
        return useCompressedStream;
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setUseCompressedStream(boolean useCompressedStream) {
        this.useCompressedStream = useCompressedStream;
    }

    @ManagedAttribute(description = "Minimum number of rows sorted in memory ")
    public int getMinInternalCacheSize() {
        return minInternalCacheSize;
    }
    @ManagedAttribute(description = "Minimum number of rows sorted in memory ")
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMinInternalCacheSize(int minInternalCacheSize) {
        // Changing a bound leaves the stored cache size alone; the new bound takes effect through
        // the getter on the next read.
        this.minInternalCacheSize = minInternalCacheSize;
    }

    @ManagedAttribute(description = "Minimum number of sort temp files")
    public int getMinExternalCacheSize() {
        return minExternalCacheSize;
    }
    @ManagedAttribute(description = "Minimum number of sort temp files")
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMinExternalCacheSize(int minExternalCacheSize) {
        this.minExternalCacheSize = minExternalCacheSize;
    }

    @ManagedAttribute(description = "Maximum number of rows sorted in memory ")
    public int getMaxInternalCacheSize() {
        return maxInternalCacheSize;
    }
    @ManagedAttribute(description = "Maximum number of rows sorted in memory ")
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMaxInternalCacheSize(int maxInternalCacheSize) {
        this.maxInternalCacheSize = maxInternalCacheSize;
    }

    @ManagedAttribute(description = "Maximum number of sort temp files")
    public int getMaxExternalCacheSize() {
        return maxExternalCacheSize;
    }
    @ManagedAttribute(description = "Maximum number of sort temp files")
    @PreAuthorize("hasDefaultPermission('Platform.System Sort Configuration', 'WRITE')")
    public void setMaxExternalCacheSize(int maxExternalCacheSize) {
        this.maxExternalCacheSize = maxExternalCacheSize;
    }

    @Override
    public synchronized SortConfiguration getSystemSortConfiguration() {
        return new SortConfiguration(getInternalCacheSize(), getExternalCacheSize(), getUseCompressedStream());
    }

    @Override
    @Audit(
            module = "Platform",
            level = AuditLogger.Level.INFO,
            event = "Update",
            exceptionConvertsToError = true,
            objectId = "Sort Performance",
            objectType = OBJECT_TYPE,
            tags = {"Configuration"}
    )
    public synchronized void setSystemSortConfiguration(SortConfiguration config) throws SortException {
        // A null configuration changes nothing and raises no exception.
        if (config != null) {
            // The raw values from the configuration are stored as given; clamping happens only
            // when getSystemSortConfiguration reads them.
            setInternalCacheSize(config.getInternalCacheSize());
            setExternalCacheSize(config.getExternalCacheSize());
            setUseCompressedStream(config.isUseCompressedStream());
        }

    }

    @Override
    public SortConfigurationBounds getSystemSortConfigurationBounds() {
        // Each SortCacheBounds gets the maximum first and the minimum second; the internal pair
        // comes first, the external pair second.
        return new SortConfigurationBounds(new SortCacheBounds(getMaxInternalCacheSize(), getMinInternalCacheSize()),
                                           new SortCacheBounds(getMaxExternalCacheSize(), getMinExternalCacheSize()));
    }
}
