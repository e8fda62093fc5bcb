/*
 * Deploys license key files passed in by the deploy framework: accepts checks that the URL's file
 * part ends in ".key", deploy hands the URL to the license configuration manager and then archives
 * the file as a success or a failure through the import support. The accepted extension is set in
 * start, so start must run before accepts is used. Undeploy and undeployAll do nothing, so an
 * imported key stays in place when its file goes away.
 */
package com.pb.spectrum.platform.server.config.core.deploy.licensekey;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.ImportSupport;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploys license keys.
 */
public class LicenseKeyDeployer extends AbstractDeployer {

    public static final String LICENSE_KEY_EXTENSION = "key";
    public static final String LICENSE_KEY_SUBDIR = "license-keys";

    /**
     * Uses the shared Deployer logger so completed imports show up in the common deployer log,
     * while log below carries this class's debug messages.
     */
    private static Log deployerLog = LogFactory.getLog(Deployer.class);
    private static final Log log = LogFactory.getLog(LicenseKeyDeployer.class);

    private LicenseConfigurationManager licenseConfigManager;
    private String acceptedExtension;
    private ImportSupport importSupport;

    public void setLicenseConfigurationManager(LicenseConfigurationManager licenseConfigManager) {
        this.licenseConfigManager = licenseConfigManager;
    }

    public void setImportSupport(ImportSupport importSupport) {
        this.importSupport = importSupport;
    }

    private void setAcceptedExtension(String acceptedExtension) {
        this.acceptedExtension = acceptedExtension;
    }

    @Override
    public void start() {
        // Sets the extension before the parent start runs, so it is in place by the time files are
        // offered to accepts.
        setAcceptedExtension(LICENSE_KEY_EXTENSION);
        super.start();


    }

    public boolean accepts(URL url) {
        // Compares only the suffix of the URL's file part, e.g. "site.key" is accepted but
        // "site.key.bak" and "site.KEY" are not.
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException {

        // The file is built from the URL path so it can be archived whichever way the import goes.
        File importFile = new File(url.getFile());
        try {
            if (log.isDebugEnabled()) {
                log.debug("Importing license key from " + url.getFile());
            }
            licenseConfigManager.deployLicenseKey(url);
            if (log.isDebugEnabled()) {
                log.debug("Imported license key from " + url.getFile());
            }

            // archive the file as successfully imported
            importSupport.archiveSuccess(importFile);
            deployerLog.info("Imported:  " + importFile.getName());

        } catch (Exception e) {
            // archive the file as failed
            importSupport.archiveFailure(importFile);
            // Any exception, from the manager or from archiving a success, archives the file as
            // failed and is rethrown wrapped in a DeploymentException.
            throw new DeploymentException(e);
        }

    }

    public void undeploy(URL url) throws DeploymentException {
    	//Deployed licenses are never undeployed.
    }

    protected void undeployAll() throws DeploymentException {
    	//Deployed licenses are never undeployed.
    }

}
