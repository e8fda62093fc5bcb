/*
 * Adds and removes view archives in the ViewArchiveConfigurationManager as their deployments are
 * installed and uninstalled. Both paths build a new LocalViewArchiveRegistration from the
 * deployment's parsed metadata (name, version, URL, stages). Uninstall builds a fresh registration
 * rather than reusing the one from install. The manager has to be set through
 * setViewArchiveConfigurationManager before either call. Every exception is wrapped in a
 * DeploymentException.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.viewarchive.LocalViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installer to handle view deployments
 * 
 */
public class ViewConfigurationInstaller implements Installer {

    private static final Logger logger = LoggerFactory.getLogger(ViewConfigurationInstaller.class);
    private ViewArchiveConfigurationManager viewArchiveConfigManager;
    private ServerDefinition localServer;

    public void setViewArchiveConfigurationManager(ViewArchiveConfigurationManager viewArchiveManager) {
        this.viewArchiveConfigManager = viewArchiveManager;
    }

    /**
     * Accepts a ViewArchiveDeployment, the only object install and uninstall act on; any other
     * object is logged and otherwise ignored.
     */
    public boolean accepts(Object obj) {
        return obj instanceof ViewArchiveDeployment;
    }

    @Override
    @SystemMethod
    public void install(Object obj) throws DeploymentException {
        try {
            logger.debug("Installing: " + obj);

            // Objects of any other type are only logged; no registration is built or sent.
            if (obj instanceof ViewArchiveDeployment) {
                ViewArchiveDeployment viewArchiveDeployment = (ViewArchiveDeployment) obj;
                ViewArchiveRegistration viewArchiveRegistration = createRegistration(viewArchiveDeployment);
                viewArchiveConfigManager.register(viewArchiveRegistration);
            }

            logger.debug("Installed:  " + obj);
        } catch (Exception e) {
            // This also catches the NullPointerException from createRegistration when the
            // deployment's deploy never succeeded and getMetadata returns null.
            throw new DeploymentException("Error installing View", e);
        }
    }

    @Override
    public void uninstall(Object obj) throws DeploymentException {
        try {
            logger.debug("Uninstalling: " + obj);

            if (obj instanceof ViewArchiveDeployment) {
                ViewArchiveDeployment viewArchiveDeployment = (ViewArchiveDeployment) obj;
                ViewArchiveRegistration viewArchiveRegistration = createRegistration(viewArchiveDeployment);
                // unregister gets a newly built registration whose fields equal those sent at
                // install time, not the same instance.
                viewArchiveConfigManager.unregister(viewArchiveRegistration);
            }

            logger.debug("Uninstalled:  " + obj);
        } catch (Exception e) {
            throw new DeploymentException("Error installing View", e);
        }
    }

    /**
     * Copies name, version, URL and stages from the metadata. A null metadata or null stage list
     * makes this throw.
     */
    private ViewArchiveRegistration createRegistration(ViewArchiveDeployment viewArchiveDeployment) {
        ViewArchiveMetadata viewMetadata = viewArchiveDeployment.getMetadata();
        LocalViewArchiveRegistration localViewArchive = new LocalViewArchiveRegistration();
        localViewArchive.setName(viewMetadata.getName());
        localViewArchive.setVersion(viewMetadata.getVersion());
        localViewArchive.setUrl(viewMetadata.getURL());
        // The stages go into a new list, so later adds or removals on the metadata's list do not
        // reach the registration; the elements themselves are shared.
        localViewArchive.setStages(new ArrayList<>(viewMetadata.getStages()));
        return localViewArchive;
    }

}
