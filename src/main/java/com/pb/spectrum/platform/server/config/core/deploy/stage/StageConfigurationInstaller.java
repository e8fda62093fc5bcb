package com.pb.spectrum.platform.server.config.core.deploy.stage;

import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.deploy.car.ConfigurationCarDeployment;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installer to handle stage deployments found in supported car formats.
 *
 */
public class StageConfigurationInstaller implements Installer {
    /**
     * Shared by all instances; only used for a debug listing of the stage names being installed.
     */
    private final static Logger logger = LoggerFactory.getLogger(StageConfigurationInstaller.class);

    /**
     * Injected through the setter before install is called; install dereferences it for every
     * stage metadata entry.
     */
    private StageConfigurationManager stageConfigurationManager;

    /**
     * Sets the StageConfigurationManager.
     * 
     * @param stageConfigurationManager
     *            the stageConfigurationManager to set
     */
    public void setStageConfigurationManager(final StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    /**
     * Indicates that this installer can handle any ConfigurationCarDeployment
     * 
     * @param obj
     *            the object to check.
     * @return True if the passed object is a ConfigurationCarDeployment,
     *         otherwise false.
     */
    public boolean accepts(final Object obj) {
        // Only the type is checked here, so install may assume the cast succeeds once the deployer
        // has asked this installer first.
        return (obj instanceof ConfigurationCarDeployment);
    }

    /**
     * Since this installer only handles ConfigurationCarDeployments the passed
     * deployment to be installed it must be a ConfigurationCarDeployment
     * 
     * @param obj
     *            deployment to install.
     */
    @Override
    public void install(final Object obj) {
        // The assertion only runs when assertions are enabled; otherwise a wrong type fails on the
        // cast with a ClassCastException.
        assert obj instanceof ConfigurationCarDeployment;
        ConfigurationCarDeployment deployment = (ConfigurationCarDeployment) obj;

        // The stage list is streamed twice, once for this log and once for registration, so it is
        // read twice per install.
        logger.debug("Installing stages on configuration: {}",
                deployment.getStageMetadatas().stream().map(StageMetadata::getName).collect(Collectors.toList()));

        // Register new stage metadata.
        deployment.getStageMetadatas().forEach(metadata -> stageConfigurationManager.registerStage(metadata, false));
    }

    @Override
    public void uninstall(final Object deployment) {
    }
}
