package com.pb.spectrum.platform.server.config.core.sort;

import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;

/**
 * The system-wide sort settings and the bounds their sizes are held to.
 */
public interface SortConfigurationManager {

    SortConfiguration getSystemSortConfiguration();

    void setSystemSortConfiguration(SortConfiguration config) throws SortException;

    /**
     * The bounds that the sizes given to setSystemSortConfiguration are held to.
     */
    SortConfigurationBounds getSystemSortConfigurationBounds();

}
