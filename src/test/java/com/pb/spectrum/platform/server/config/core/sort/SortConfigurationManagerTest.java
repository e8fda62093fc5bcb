/*
 * Tests the system sort configuration: its bounds, and how stored cache sizes are clamped into
 * those bounds when read. Going by its getters, a SortConfiguration holds an internal cache size,
 * an external cache size and a compressed-stream flag. Because the bean is shared, restore resets
 * the internal bounds and the configuration after each test.
 */
package com.pb.spectrum.platform.server.config.core.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.security.config.type.TypeMetadataService;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.sort.impl.SortConfigurationManagerImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SortConfigurationManagerTest {
    private final SortConfigurationManagerImpl sort = ServerContext.bean("sortConfigurationManager", SortConfigurationManagerImpl.class);
    private final TypeMetadataService types = ServerContext.bean("typeService", TypeMetadataService.class);

    @AfterEach
    void restore() throws Exception {
        // These values match the bounds asserted in valuesAndBounds: internal 1000 to 100000.
        sort.setMinInternalCacheSize(1000);
        sort.setMaxInternalCacheSize(100000);
        sort.setSystemSortConfiguration(new SortConfiguration(10000, 20, false));
    }

    @Test
    void valuesAndBounds() throws Exception {
        assertEquals(2, types.getTypePermissions().get("Platform.System Sort Configuration"));
        SortConfigurationBounds bounds = sort.getSystemSortConfigurationBounds();
        assertEquals(100000, bounds.getInternalCacheBounds().getMaximum());
        assertEquals(1000, bounds.getInternalCacheBounds().getMinimum());
        // The external cache bounds are 20 to 1000, and this class never changes them.
        assertEquals(1000, bounds.getExternalCacheBounds().getMaximum());
        assertEquals(20, bounds.getExternalCacheBounds().getMinimum());

        sort.setSystemSortConfiguration(new SortConfiguration(5000, 50, true));
        // Passing null leaves the previous configuration in place, so 5000, 50 and true are read
        // back.
        sort.setSystemSortConfiguration(null);
        SortConfiguration config = sort.getSystemSortConfiguration();
        assertEquals(5000, config.getInternalCacheSize());
        assertEquals(50, config.getExternalCacheSize());
        assertTrue(config.isUseCompressedStream());
    }

    @Test
    void valuesOutsideTheBoundsAreClampedWhenRead() throws Exception {
        // 500 is below the internal minimum of 1000 and reads as 1000; 5000 is above the external
        // maximum of 1000 and reads as 1000.
        sort.setInternalCacheSize(500);
        sort.setExternalCacheSize(5000);
        assertEquals(1000, sort.getSystemSortConfiguration().getInternalCacheSize());
        assertEquals(1000, sort.getSystemSortConfiguration().getExternalCacheSize());
        // 200000 is above the internal maximum of 100000 and reads as 100000; 5 is below the
        // external minimum of 20 and reads as 20.
        sort.setInternalCacheSize(200000);
        sort.setExternalCacheSize(5);
        assertEquals(100000, sort.getSystemSortConfiguration().getInternalCacheSize());
        assertEquals(20, sort.getSystemSortConfiguration().getExternalCacheSize());

        // Raising the maximum to 300000 brings back the stored 200000, so clamping happens only on
        // read and the stored value is kept.
        sort.setMaxInternalCacheSize(300000);
        assertEquals(200000, sort.getSystemSortConfiguration().getInternalCacheSize());
        sort.setInternalCacheSize(700);
        // With the minimum lowered to 500, the stored 700 lies inside 500 to 300000 and is read
        // unchanged.
        sort.setMinInternalCacheSize(500);
        assertEquals(700, sort.getSystemSortConfiguration().getInternalCacheSize());
    }
}
