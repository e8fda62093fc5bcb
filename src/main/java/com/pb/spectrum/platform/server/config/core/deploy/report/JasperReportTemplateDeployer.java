/*
 * Deploys Jasper report template files: accepts checks that the URL's file part ends in ".jrxml",
 * deploy hands the URL to the report configuration manager and then archives the file as a success
 * or a failure through the import support. The accepted extension is set in the constructor, so
 * accepts works as soon as the deployer exists. Undeploy and undeployAll do nothing, so a deployed
 * template stays in place after its file is removed.
 */
package com.pb.spectrum.platform.server.config.core.deploy.report;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.ImportSupport;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Custom JRXML Deployer that deploys Jasper report template (jrxml) files.
 *
 */
public class JasperReportTemplateDeployer extends AbstractDeployer {

    private static final String REPORT_TEMPLATE_EXTENSION = "jrxml";
    /**
     * Uses the shared Deployer logger so completed imports appear in the common deployer log,
     * separate from this class's debug logger.
     */
    private static Log deployerLog = LogFactory.getLog(Deployer.class);
    private static final Log log = LogFactory.getLog(JasperReportTemplateDeployer.class);

    private ReportConfigurationManager reportConfigurationManager;
    private String acceptedExtension;
    private ImportSupport importSupport;

    public JasperReportTemplateDeployer() {
        setAcceptedExtension(REPORT_TEMPLATE_EXTENSION);
    }

    public void setReportConfigurationManager(
            final ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    private void setAcceptedExtension(final String acceptedExtension) {
        this.acceptedExtension = acceptedExtension;
    }

    public void setImportSupport(final ImportSupport importSupport) {
        this.importSupport = importSupport;
    }

    @Override
    protected void undeployAll() throws DeploymentException {
        // unsupported
    }

    public boolean accepts(final URL url) {
        // Compares only the suffix of the URL's file part and is case-sensitive, e.g.
        // "sales.jrxml" is accepted while "sales.JRXML" and "sales.jasper" are not.
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @SystemMethod
    public void deploy(final URL url) throws DeploymentException {

        // The file is built from the URL path so it can be archived on both the success and the
        // failure path.
        final File importFile = new File(url.getFile());
        try {
            if (log.isDebugEnabled()) {
                log.debug("Importing report template from " + url.getFile());
            }
            reportConfigurationManager.deployReportTemplate(url);
            if (log.isDebugEnabled()) {
                log.debug("Imported report template from " + url.getFile());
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

    @Override
    public void undeploy(final URL url) throws DeploymentException {
        //Do nothing
    }
}
