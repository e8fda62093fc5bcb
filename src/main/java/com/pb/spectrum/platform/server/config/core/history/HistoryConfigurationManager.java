/*
 * Extends the history provider with a default export row limit and a call that hands an archive
 * file over for deployment.
 */
package com.pb.spectrum.platform.server.config.core.history;

import com.pb.spectrum.platform.server.config.api.history.HistoryConfigurationProvider;

import java.io.File;

public interface HistoryConfigurationManager extends HistoryConfigurationProvider {

    int getDefaultMaxExportedRows();
    
    public void deployArchive(File archive) throws Exception ;

}
