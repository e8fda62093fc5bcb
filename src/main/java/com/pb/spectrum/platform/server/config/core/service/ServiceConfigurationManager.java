package com.pb.spectrum.platform.server.config.core.service;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.Collection;
import java.util.List;

/**
 * Interface to configuration services.
 */
public interface ServiceConfigurationManager extends ServiceConfigurationProvider {
    /**
     * Adds a new service.
     *
     * @param service the service configuration to add.
     * @throws ServiceConfigurationException on failure
     */
    void addService(ServiceConfiguration service,
                    List<Option> options) throws ServiceConfigurationException;
    
    /**
     * Adds a new service or updates an existing service.
     *
     * @param service the service configuration to add or update
     * @throws ServiceConfigurationException on failure
     */
    void addOrUpdateService(ServiceConfiguration service, List<Option> options) throws ServiceConfigurationException;
    
    /**
     * Removes the service with the given name (if any), and its configuration.
     *
     * @param name the name
     * @throws ServiceConfigurationException on failure (might not have existed)
     */
    void removeService(String name) throws ServiceConfigurationException;
    
    /**
     * Pool size that applies to dataflows with no size of their own.
     */
    int getDefaultDataflowPoolSize();

    void setDefaultDataflowPoolSize(int defaultDataflowPoolSize);
    /**
     * @return a collection of all the services currently configured.
     */
    Collection<ServiceConfiguration> listServices();

    /**
     * Checks the dataflow version against the service validation rules; skipValidationIfNotEnabled
     * is passed on to each rule.
     */
    List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled) throws ServiceRuntimeException;

    /**
     * Pool size configured for the named service. The return type is Integer, so implementations
     * can return null.
     */
    Integer getPoolSize(String service);

    /**
     * Sets the pool size of an existing service, and fails with
     * ServiceNotFoundConfigurationException when the name is not configured. A null size is
     * allowed by the signature.
     */
    void setPoolSize(String service, Integer size) throws ServiceNotFoundConfigurationException;
}
