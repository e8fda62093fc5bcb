/*
 * Registers the entity type definitions carried by a configuration CAR deployment. accepts admits
 * only ConfigurationCarDeployment objects. install reads the deployment's entity type list and
 * passes it, keyed by the deployment's name, to the entity type configuration manager. uninstall
 * only asserts the type and registers nothing away.
 */
package com.pb.spectrum.platform.server.config.core.deploy.entity;

import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.core.deploy.car.ConfigurationCarDeployment;
import com.pb.spectrum.platform.server.config.core.metadata.entity.EntityTypeConfigurationManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installer implementation for entity type metadata.
 */
public class EntityTypeInstaller implements Installer {
    private static final Logger logger = LoggerFactory.getLogger(EntityTypeInstaller.class);

    private EntityTypeConfigurationManager entityTypeConfigurationManager;


    public void setEntityTypeConfigurationManager(EntityTypeConfigurationManager entityTypeConfigurationManager) {
        this.entityTypeConfigurationManager = entityTypeConfigurationManager;
    }


    public boolean accepts(Object o) {
        return o instanceof ConfigurationCarDeployment;
    }


    @Override
    @SystemMethod
    public void install(Object o) {
        // The assertion is checked only when assertions are enabled; otherwise a wrong type fails
        // at the cast below with a ClassCastException, so callers should check accepts first.
        assert o instanceof ConfigurationCarDeployment;
        ConfigurationCarDeployment deployment = (ConfigurationCarDeployment)o;
        List<EntityType> definitions = deployment.getEntityTypeDefinitions();
        logger.debug("Installing entity types: {}", definitions);
        // A deployment with a null list is skipped, but an empty list is still passed to the
        // manager.
        if (definitions != null) {
            entityTypeConfigurationManager.registerEntityTypes(deployment.getName(), definitions);
        }
    }


    @Override
    @SystemMethod
    public void uninstall(Object o) {
        // No entity types are unregistered here.
        assert o instanceof ConfigurationCarDeployment;
    }
}
