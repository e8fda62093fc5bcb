/*
 * Deploys view archives. Each accepted URL is read into a ViewArchiveDeployment, passed to every
 * installer that accepts it, and remembered by URL. Undeploy later runs the deployment back
 * through the same installers before undeploying it. setInstallers must be called before deploy or
 * undeploy.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View archive deployer: reads each ".console" file into a ViewArchiveDeployment and hands it to
 * the installers that accept it; undeploy uninstalls it.
 */
public class ViewArchiveDeployer extends AbstractDeployer {

    private static final Logger logger = LoggerFactory.getLogger(ViewArchiveDeployer.class);
    /**
     * Holds only deployments whose accepting installers all finished; a URL missing here makes
     * undeploy do nothing.
     */
    private final Map<URL, ViewArchiveDeployment> deployments = new ConcurrentHashMap<>();
    private List<Installer> installers;

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    @Override
    public boolean accepts(URL url) {
        // getFile includes any query string, so a URL with a query after the extension is not
        // accepted; the comparison is also case-sensitive.
        return url.getFile().endsWith("." + ViewArchiveDeployment.ARCHIVE_EXTENSION);
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        ViewArchiveDeployment deployment = new ViewArchiveDeployment(url);
        deployment.deploy();
        for (Installer installer : installers) {
            if (installer.accepts(deployment)) {
                installer.install(deployment);
            }
        }
        // Reached only after every accepting installer succeeded; if one throws, the URL is not
        // recorded, and a later undeploy of it finds nothing.
        deployments.put(url, deployment);
        logger.info("Deployed {}", deployment);
    }

    @Override
    public void undeploy(URL url) throws DeploymentException {
        ViewArchiveDeployment deployment = deployments.remove(url);
        if (deployment != null) {
            for (Installer installer : installers) {
                if (installer.accepts(deployment)) {
                    installer.uninstall(deployment);
                }
            }
            // Installers are undone first and the deployment itself last, the reverse of deploy's
            // order.
            deployment.undeploy();
        }
    }

    @Override
    protected void undeployAll() throws DeploymentException {
        // Iterates a copy of the keys because undeploy removes entries from this same map.
        for (URL url : new ArrayList<>(deployments.keySet())) {
            undeploy(url);
        }
    }
}
