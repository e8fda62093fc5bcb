/*
 * Turns each bean whose class carries the StreamServer annotation, found in a configuration CAR
 * deployment's runtime Spring context, into a file server resource connection type. install asks
 * findBeanDefinitionsWithAnnotations for the matching bean definitions. It then loads each class
 * through the context's class loader to read the annotation and registers a descriptor built from
 * the annotation's label and internal flag. For internal servers it also creates a connection
 * named by the annotation's name. Class loading and registration failures surface as
 * DeploymentException.
 */
package com.pb.spectrum.platform.server.config.core.deploy.fileserver;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.car.ConfigurationCarDeployment;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Installer implementation for the configuration of a {@link StreamServer} 
 */
public class FileServerConfigurationInstaller implements Installer {

    private static final Logger logger = LoggerFactory.getLogger(FileServerConfigurationInstaller.class);

    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    public boolean accepts(Object object) {
        return object instanceof ConfigurationCarDeployment;
    }


    @Override
    public void install(Object object) throws DeploymentException {
        assert object instanceof ConfigurationCarDeployment;
        try {
            ConfigurationCarDeployment deployment = (ConfigurationCarDeployment) object;
            GenericApplicationContext context = deployment.getRuntimeContext();
            assert context.getClassLoader() != null: "context classLoader cannot be null";
            // Each matching class is loaded twice, once during the scan and again here, both times
            // through the context's class loader, which must therefore be non-null.
            for (BeanDefinition beanDefinition : findBeanDefinitionsWithAnnotations(context, StreamServer.class)) {
                Class<?> fileServerClass = context.getClassLoader().loadClass(beanDefinition.getBeanClassName());
                StreamServer streamServer = fileServerClass.getAnnotation(StreamServer.class);
                // Every file server type gets the same single property, the URL.
                List<PropertyMetadata> properties = new ArrayList<>();
                properties.add(FileServerProperties.URL);
                // The factory class name and label used here are the same pair used below to build
                // the ResourceConnectionType, so the connection created for an internal server
                // refers to this registered type.
                ResourceConnectionDescriptor descriptor = new ResourceConnectionDescriptor(streamServer.label(),
                        FileServerResourceConnectionFactory.class.getName(),
                        null,
                        properties,
                        "Resource Connection.Data Source", streamServer.isInternal());
                logger.debug("Installing file server: {}", descriptor);
                resourceConnectionConfigurationManager.registerResourceConnection(descriptor);
                // Internal servers also get a connection created immediately, named by the
                // annotation's name and given an empty property map.
                if (streamServer.isInternal()) {
                    ResourceConnectionType resourceConnectionType = new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), streamServer.label());
                    resourceConnectionConfigurationManager.createConnection(resourceConnectionType, streamServer.name(), true, new HashMap<>());
                }
            }
        } catch (ResourceConnectionException | ClassNotFoundException e) {
            // A failure for any bean aborts the rest of the loop, and descriptors or connections
            // already registered for earlier beans are not rolled back.
            throw new DeploymentException(e);
        }
    }


    /**
     * Registered connection types and created connections are left in place on uninstall.
     */
    @Override
    public void uninstall(Object object) {
    }


    /**
     * Scans every bean definition name in the context and keeps those whose class has the given
     * annotation. A definition whose class cannot be loaded throws ClassNotFoundException instead
     * of being skipped, so one bad bean fails the whole scan.
     */
    private Collection<BeanDefinition> findBeanDefinitionsWithAnnotations(GenericApplicationContext context, Class<?> annotation) throws ClassNotFoundException {
        assert context.getClassLoader() != null: "classLoader cannot be null";
        Collection<BeanDefinition> beans = new ArrayList<>();
        for (String beanName: context.getBeanDefinitionNames()) {
            BeanDefinition beanDefinition = context.getBeanDefinition(beanName);
            Class beanClass = context.getClassLoader().loadClass(beanDefinition.getBeanClassName());
            // Only class-level annotations count here: those declared on the class, or inherited
            // from a superclass if the annotation type is marked @Inherited.
            if (beanClass.getAnnotation(annotation) != null) {
                beans.add(beanDefinition);
            }
        }
        return beans;
    }
}
