package com.pb.spectrum.platform.server.config.core.archive;

import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;

/**
 * Settings of the transaction archive and of the scheduled purge.
 */
public interface ArchiveConfigurationManager {

    /**
     * Returns the archive and purge settings together as one object.
     */
    ArchiveConfiguration getArchiveConfiguration();

}
