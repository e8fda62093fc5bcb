/*
 * Picks up history archives by file name and hands each one to the history configuration manager.
 * accepts matches URLs whose file part ends in _history.zip, deploy turns that URL into a File and
 * calls deployArchive, and both undeploy methods leave deployed history untouched.
 */
package com.pb.spectrum.platform.server.config.core.deploy.history;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.config.core.history.HistoryConfigurationManager;

import java.io.File;
import java.net.URL;

/**
 * History archive deployer.
 */
public class HistoryArchiveDeployer extends AbstractDeployer {

    private static final String HISTORY_ARCHIVE_EXTENTION = "_history.zip";
    private HistoryConfigurationManager historyConfigurationManager;
    
    public void setHistoryConfigurationManager(HistoryConfigurationManager historyConfigurationManager) {
        this.historyConfigurationManager = historyConfigurationManager;
    }
    
    @Override
    public boolean accepts(URL url) {
        // The match is case-sensitive, so a name ending in _HISTORY.ZIP is not accepted.
        return url.getFile().endsWith(HISTORY_ARCHIVE_EXTENTION);
        
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        try {
            // URL.getFile keeps any query part and does not decode percent escapes, so the path is
            // used exactly as written in the URL; any failure, checked or unchecked, is wrapped in
            // a DeploymentException.
            historyConfigurationManager.deployArchive(new File(url.getFile()));
        } catch (Exception e) {
            throw new DeploymentException(e);
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException {
    }

    @Override
    protected void undeployAll() throws DeploymentException {
    }
}
