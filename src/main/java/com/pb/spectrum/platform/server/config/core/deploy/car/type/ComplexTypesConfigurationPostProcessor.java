package com.pb.spectrum.platform.server.config.core.deploy.car.type;

import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationException;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.car.DeploymentBeansException;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * Registers the type configurations defined as beans of a types file or a CAR with the type
 * registry while their beans live: registering after init, unregistering at destruction.
 */
public class ComplexTypesConfigurationPostProcessor implements DestructionAwareBeanPostProcessor {

    private final TypeConfigurationManager typeConfigurationManager;

    public ComplexTypesConfigurationPostProcessor(TypeConfigurationManager typeConfigurationManager,
        ConversionConfigurationManager conversionConfigurationManager) {
        // The conversion manager is taken for the host's signature; the types register themselves.
        this.typeConfigurationManager = typeConfigurationManager;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Beans of other kinds pass through untouched; only type configurations are registered.
        if (bean instanceof TypeConfiguration) {
            try {
                typeConfigurationManager.register((TypeConfiguration) bean);
            } catch (TypeConfigurationException e) {
                // A failing registration is rethrown with the bean name, so the bean's creation
                // fails rather than leaving a type unregistered.
                throw new DeploymentBeansException("Error while registering type: " + beanName, e);
            }
        }
        // The bean itself is returned, never a wrapper, so the registered object and the bean are
        // the same instance.
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // The cast holds because Spring calls this only for beans where requiresDestruction
        // returned true. Removal is by name, not by instance.
        typeConfigurationManager.unregister(((TypeConfiguration) bean).getName());
    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Limits the destruction callback to the beans that were registered after init.
        return bean instanceof TypeConfiguration;
    }
}
