/*
 * Keeps service configurations in step across the persistence store, the runtime publisher,
 * logging and ACL setup, and per-service dataflow pool sizes. Once start has registered the
 * listener, stage descriptor events drive it: a registered service stage is converted and then
 * added or updated, and a deleted one is removed. Adds and updates save the configuration, hand it
 * to every metadata persister and tell the runtime publisher to refresh the service. Pool sizes
 * pass through setAttribute, which records them in dataflowPoolSizes, copies them into the stored
 * service's attributes and publishes them. A null map entry stands for the default size, and the
 * synchronized attribute methods guard the map.
 */
package com.pb.spectrum.platform.server.config.core.service.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationConverter;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.logging.LoggingConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.PoolExhaustedAction;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.validation.ServiceValidationRule;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.config.core.util.jmx.AttributeInfo;
import com.pb.spectrum.platform.server.config.core.util.jmx.AttributeSource;
import com.pb.spectrum.platform.server.config.persistence.api.service.ServicePersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Also serves its pool settings as named attributes: the two fixed setting names, plus one
 * attribute for each service name that has an entry in dataflowPoolSizes.
 */
@PersistentManager(persistName = ServiceConfigurationManagerImpl.NAME)
public class ServiceConfigurationManagerImpl implements EventListener<StageDescriptorEvent>, ServiceConfigurationManager, AttributeSource {
    private static final Logger logger = LoggerFactory.getLogger(ServiceConfigurationManager.class);
    public static final String NAME = "ServiceConfigurationManager";
    private static final String DOMAIN = "com.pb.spectrum.platform.configuration";
    private static final String DESCRIPTION = "ServiceConfigurationManager Pool Settings";

    private static final String DEFAULT_DATAFLOW_POOL_SIZE = "defaultDataflowPoolSize";
    private static final String DATAFLOW_POOL_EXHAUSTED_ACTION = "dataflowPoolExhaustedAction";

    private ServicePersistenceManager servicePersistenceManager;
    private AclConfigurationManager aclConfigurationManager;
    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;

    private ServiceRuntimePublisher serviceRuntimePublisher;
    private LoggingConfigurationManager loggingConfigurationManager;
    private ProductEventRuntimePublisher eventDispatcher;
    private List<ServiceValidationRule> validationRules;

    /**
     * Size published for a service whose map entry is null; starts at 8.
     */
    @PersistentAttribute
    private int defaultDataflowPoolSize = 8;

    /**
     * Held as the int value of a PoolExhaustedAction and starts at Block; only the attribute
     * methods read or write it.
     */
    @PersistentAttribute
    private int dataflowPoolExhaustedAction = PoolExhaustedAction.Block.getValue();

    /**
     * Maps a service name to its pool size. A key mapped to null means the service follows
     * defaultDataflowPoolSize, while a missing key makes getAttribute return null.
     */
    @PersistentAttribute
    private Map<String, Integer> dataflowPoolSizes = new HashMap<>();

    public void setServicePersistenceManager(ServicePersistenceManager servicePersistenceManager) {
        this.servicePersistenceManager = servicePersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    public void setPlatformMetadataConfigurationManager(PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    public void setServiceRuntimePublisher(ServiceRuntimePublisher serviceRuntimePublisher) {
        this.serviceRuntimePublisher = serviceRuntimePublisher;
    }

    public void setLoggingConfigurationManager(LoggingConfigurationManager loggingConfigurationManager) {
        this.loggingConfigurationManager = loggingConfigurationManager;
    }

    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void setValidationRules(List<ServiceValidationRule> validationRules) {
        this.validationRules = validationRules;
    }

    /**
     * Registers the ACL type that every hasPermission check in this class names, subscribes to
     * both stage descriptor events, then re-applies the recorded size of each listed service.
     */
    @SystemMethod
    public void start() {
        aclConfigurationManager.registerType("Platform.Service", 35, true);

        eventDispatcher.registerListener(this, StageDescriptorRegisteredEvent.class);
        eventDispatcher.registerListener(this, StageDescriptorUnregisteredEvent.class);

        // A service with no entry is passed null, so afterwards every listed service has a key.
        // For example, with default 8 and no entry for service A, A gets a null entry, its stored
        // attributes get A=8, and 8 is published.
        listServices().forEach(service -> {
            Integer poolSize = dataflowPoolSizes.get(service.getName());
            performSetPoolSize(service.getName(), poolSize);
        });
    }

    /**
     * Undoes the two registrations made in start, so later stage events no longer change services.
     */
    public void stop() {
        eventDispatcher.unregisterListener(this, StageDescriptorRegisteredEvent.class);
        eventDispatcher.unregisterListener(this, StageDescriptorUnregisteredEvent.class);
    }

    @Override
    public int getDefaultDataflowPoolSize() {
        return defaultDataflowPoolSize;
    }

    /**
     * Publishes a copy of the map with null entries filled in, because putIfAbsent also replaces a
     * null value. With {A=null, B=4} and a new default of 10, {A=10, B=4} is sent. The stored map
     * keeps its nulls, so those services follow later default changes; stored service attributes
     * are not rewritten here.
     */
    @Override
    public synchronized void setDefaultDataflowPoolSize(int defaultDataflowPoolSize) {
        this.defaultDataflowPoolSize = defaultDataflowPoolSize;
        Map<String, Integer> poolSizes = new HashMap<>(dataflowPoolSizes);
        poolSizes.keySet().forEach(key -> poolSizes.putIfAbsent(key, defaultDataflowPoolSize));
        serviceRuntimePublisher.updatePoolSizes(poolSizes);
    }

    /**
     * Returns null when nothing is stored under the name, and callers in this class test for that.
     */
    @Override
    @PreAuthorize("hasPermission(#serviceName, 'Platform.Service', 'READ')")
    public ServiceConfiguration getService(String serviceName) {
        logger.trace("Getting service {}", serviceName);
        return performGet(serviceName);
    }

    /**
     * Copies every configuration the persistence manager returns into a new list; the annotation
     * then drops the entries the caller may not read.
     */
    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.Service', 'READ')")
    public Collection<ServiceConfiguration> listServices() {
        List<ServiceConfiguration> services = new ArrayList<>();
        servicePersistenceManager.findAll().forEach(s -> services.add(s));
        return services;
    }

    /**
     * Runs every rule in list order and keeps only the non-null results, so the returned list may
     * be empty. An unset rules list throws IllegalArgumentException instead.
     */
    @Override
    public List<ServiceValidationResults> validate(DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled) throws ServiceRuntimeException {
        if (validationRules == null) {
            throw new IllegalArgumentException("validationRules cannot be null");
        }

        List<ServiceValidationResults> serviceValidationResultsList = new ArrayList<>();
        validationRules.forEach(rule -> {
            ServiceValidationResults results = rule.validate(dataflowVersionDefinition, skipValidationIfNotEnabled);
            if (results != null) {
                serviceValidationResultsList.add(results);
            }
        });
        return serviceValidationResultsList;
    }

    /**
     * Stores the service only when nothing exists under its name, but always reruns the persisters
     * and the runtime update. Called for an existing service, it refreshes links and leaves the
     * stored copy unchanged. The options are not read, and any failure is logged at info and
     * wrapped in ServiceConfigurationException.
     */
    @Override
    @Transactional
    public void addService(ServiceConfiguration service, List<Option> options) throws ServiceConfigurationException {
        try {
            ServiceConfiguration currentService = performGet(service.getName());
            if (currentService == null) {
                addService(service);
            }

            addPersisterLinks(service);
            serviceRuntimePublisher.updateService(service.getName());
        } catch (Exception e) {
            logger.info("{}", e.getMessage());
            throw new ServiceConfigurationException(e);
        }
    }

    /**
     * An equal stored copy is left as it is. A different one first loses its persister links and
     * is then overwritten, so persisters drop the old shape before they see the new one. In every
     * case the new service's links are persisted and the runtime is told to refresh it.
     */
    @Override
    @Transactional
    public void addOrUpdateService(ServiceConfiguration service, List<Option> options) throws ServiceConfigurationException {
        try {
            ServiceConfiguration currentService = performGet(service.getName());
            if (currentService != null) {
                if (!currentService.equals(service)) {
                    removePersisterLinks(currentService);
                    updateService(service, currentService);
                }
            } else {
                addService(service);
            }

            addPersisterLinks(service);
            serviceRuntimePublisher.updateService(service.getName());
        } catch (Exception e) {
            logger.info("{}", e.getMessage());
            throw new ServiceConfigurationException(e);
        }
    }

    /**
     * Hands the configuration to each metadata persister registered for ServiceConfiguration under
     * the "*" key; a null collection means there is nothing to do.
     */
    @SystemMethod
    private void addPersisterLinks(ServiceConfiguration updatedService) {
        Collection<MetadataPersister<ServiceConfiguration>> persisters = platformMetadataConfigurationManager.getMetadataPersisters(ServiceConfiguration.class, "*");
        if (persisters != null) {
            for (MetadataPersister<ServiceConfiguration> persister : persisters) {
                persister.persist(updatedService);
            }
        }
    }

    /**
     * Counterpart of addPersisterLinks, passing the configuration as it was stored to each
     * persister's remove.
     */
    @SystemMethod
    private void removePersisterLinks(ServiceConfiguration currentService) {
        Collection<MetadataPersister<ServiceConfiguration>> persisters = platformMetadataConfigurationManager.getMetadataPersisters(ServiceConfiguration.class, "*");
        if (persisters != null) {
            for (MetadataPersister<ServiceConfiguration> persister : persisters) {
                persister.remove(currentService);
            }
        }
    }

    /**
     * Saves the service, records a null pool size, registers logging under "com.g1.dcg.component."
     * plus the name, and creates the service's ACE. If a step throws but the service is found
     * stored afterwards, the failure is only logged and the later steps are skipped.
     * ServiceConfigurationException is thrown only when the service is not stored.
     */
    private void addService(ServiceConfiguration service) throws ServiceConfigurationException {


        ServiceConfiguration addedService;
        try {
            performAdd(service);
            loggingConfigurationManager.addLoggingConfiguration(service.getName(), "com.g1.dcg.component." + service.getName());
            aclConfigurationManager.createAce("Platform.Service", service.getName());
            addedService = service;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            addedService = performGet(service.getName());
            if (addedService == null) {
                throw new ServiceConfigurationException(e);
            }
        }
        logger.debug("Adding service {}", addedService);

    }

    /**
     * Unknown names throw ServiceNotFoundConfigurationException; a null value sets a null entry,
     * so the service falls back to the default size.
     */
    @Override
    @PreAuthorize("hasPermission(#name, 'Platform.Service', 'WRITE')")
    public void setPoolSize(String name, Integer value) throws ServiceNotFoundConfigurationException {
        ServiceConfiguration serviceConfiguration = getService(name);
        if (serviceConfiguration == null) {
            throw new ServiceNotFoundConfigurationException("Unable to find service: " + name);
        }

        performSetPoolSize(name, value);
    }

    /**
     * Returns null for a name with no map entry and the default size for a null entry; a name
     * equal to one of the two setting keys returns that setting instead.
     */
    @Override
    @PreAuthorize("hasPermission(#name, 'Platform.Service', 'READ')")
    public Integer getPoolSize(String name) {
        return (Integer) getAttribute(name);
    }

    private void removePoolSize(String name) {
        removeAttribute(name);
    }

    /**
     * Goes through setAttribute, so a stored service also gets the size written into its
     * attributes and published from there; this line then publishes it again. With value null and
     * default 8, the map gets a null entry and 8 is sent.
     */
    private void performSetPoolSize(String name, Integer value) {
        setAttribute(name, value);
        serviceRuntimePublisher.updatePoolSizes(Collections.singletonMap(name, value != null ? value : defaultDataflowPoolSize));
    }

    /**
     * currentService is changed in place to carry the new values, so the recovery path copies
     * those same values onto a freshly read copy.
     */
    @PreAuthorize("hasPermission(#currentService.name, 'Platform.Service', 'WRITE')")
    private void updateService(ServiceConfiguration newService, ServiceConfiguration currentService) throws ServiceNotFoundConfigurationException {
        logger.debug("Updating service {}", currentService);

        currentService.overwriteAttributes(newService);
        try {
            performUpdate(currentService);
        } catch (Exception e) {
            // After a failed save, the stored copy is brought in line and saved again; when it is
            // gone, the save failure propagates. A second failure here propagates.
            ServiceConfiguration existingService = performGet(newService.getName());
            if (existingService == null) {
                throw e;
            }
            if (!existingService.equals(currentService)) {
                existingService.overwriteAttributes(currentService);
                performUpdate(existingService);
            }
        }
    }

    /**
     * A null name does nothing. Otherwise the pool size entry is dropped first and stays dropped
     * even if later steps fail. When performRemove returns false, persister and logging cleanup
     * are skipped. When nothing was stored, only the logging configuration is removed.
     */
    @Override
    @Transactional
    public void removeService(String serviceName) throws ServiceConfigurationException {
        if (serviceName == null) {
            return;
        }

        removePoolSize(serviceName);

        ServiceConfiguration svc = performGet(serviceName);
        if (svc != null) {
            boolean removedByThisInstance = performRemove(svc);
            if (!removedByThisInstance) {
                return;
            }
            removePersisterLinks(svc);
        }
        try {
            loggingConfigurationManager.removeLoggingConfiguration("com.g1.dcg.component." + serviceName);
        } catch (LoggingConfigurationException | ServiceRuntimeException e) {
            throw new ServiceConfigurationException(e);
        }

    }

    /**
     * A new service starts with a null map entry, so it follows the default size.
     */
    private void performAdd(ServiceConfiguration service) throws ServiceNotFoundConfigurationException {
        logger.trace("addPersistedService: {}", service.getName());
        servicePersistenceManager.save(service);
        performSetPoolSize(service.getName(), null);
        logger.trace("Service {} added", service.getName());
    }


    /**
     * Keeps the size already recorded for the service; a missing entry is passed as null, which
     * creates a null entry.
     */
    private void performUpdate(ServiceConfiguration service) throws ServiceNotFoundConfigurationException {
        logger.trace("updatePersistedService: {}", service.getName());
        servicePersistenceManager.save(service);
        Integer poolSize = dataflowPoolSizes.get(service.getName());
        performSetPoolSize(service.getName(), poolSize);
        logger.trace("Service {} updated", service.getName());

    }

    /**
     * Returns true after a successful delete. If the delete throws PersistenceException and the
     * service can no longer be found, it returns false instead; if the service is still there, the
     * exception propagates. Other runtime exceptions pass through, checked ones are wrapped, and a
     * null service returns false.
     */
    private boolean performRemove(ServiceConfiguration service) throws ServiceConfigurationException {
        if (service != null) {
            try {
                servicePersistenceManager.deleteById(service.getName());
                removePoolSize(service.getName());
                return true;
            } catch (PersistenceException e) {
                ServiceConfiguration removedService = servicePersistenceManager.findById(service.getName());
                if (removedService != null) {
                    throw e;
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServiceConfigurationException(e);
            }
        }
        return false;
    }

    private ServiceConfiguration performGet(String name) {
        logger.trace("findServiceByName: {}", name);
        return servicePersistenceManager.findById(name);
    }

    /**
     * Acts only on service stages. A registered event marked as updated goes through
     * addOrUpdateService, and any other registered event through addService; an unregistered event
     * removes the service only when it is flagged as deleted. ServiceConfigurationException is
     * rethrown unchecked because this method declares no checked exceptions.
     */
    @Override
    public void handleEvent(StageDescriptorEvent event) {
        try {
            if (event instanceof StageDescriptorRegisteredEvent) {
                StageDescriptorRegisteredEvent registeredEvent = (StageDescriptorRegisteredEvent) event;
                if (registeredEvent.getStageMetadata().isService()) {
                    String serviceName = registeredEvent.getStageMetadata().getName();
                    StageInterface stageInterface = registeredEvent.getStageMetadata().getStageInterface();
                    ServiceConfiguration serviceConfiguration = ServiceConfigurationConverter.createService(serviceName, stageInterface);
                    if (registeredEvent.isUpdated()) {
                        addOrUpdateService(serviceConfiguration, stageInterface.getOptions());
                    } else {
                        addService(serviceConfiguration, stageInterface.getOptions());
                    }
                }
            } else if (event instanceof StageDescriptorUnregisteredEvent) {
                StageDescriptorUnregisteredEvent unregisteredEvent = (StageDescriptorUnregisteredEvent) event;
                if (unregisteredEvent.getStageMetadata().isService() && unregisteredEvent.isDeleted()) {
                    removeService(unregisteredEvent.getStageMetadata().getName());
                }
            }
        } catch (ServiceConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Name, domain and description identify this attribute source, and all three are constants.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDomain() {
        return DOMAIN;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Any key other than the two setting names counts as a service name, so a service named like a
     * setting cannot get its own size. For a service key, the raw value (null included) goes into
     * the map, while the persisted attribute and the published size use the default for null. A
     * null value for a setting key throws NullPointerException on unboxing.
     */
    @Override
    public synchronized void setAttribute(String key, Object value) {
        switch (key) {
            case DEFAULT_DATAFLOW_POOL_SIZE:
                defaultDataflowPoolSize = (Integer) value;
                break;
            case DATAFLOW_POOL_EXHAUSTED_ACTION:
                dataflowPoolExhaustedAction = (Integer) value;
                break;
            default:
                dataflowPoolSizes.put(key, (Integer) value);
                updatePersistedService(key, value != null ? (Integer) value : defaultDataflowPoolSize);
                break;
        }
    }

    /**
     * With default 8 and entries {A=null, B=4}, A gives 8, B gives 4, and an unknown C gives null.
     */
    @Override
    public synchronized Object getAttribute(String key) {
        switch (key) {
            case DEFAULT_DATAFLOW_POOL_SIZE:
                return defaultDataflowPoolSize;
            case DATAFLOW_POOL_EXHAUSTED_ACTION:
                return dataflowPoolExhaustedAction;
            default:
                if (dataflowPoolSizes.containsKey(key)) {
                    Integer value = dataflowPoolSizes.get(key);
                    return value != null ? value : defaultDataflowPoolSize;
                } else {
                    return null;
                }
        }
    }

    /**
     * Lists the two settings first, then the services that have map entries in name order; entries
     * {b, a} give default size, exhausted action, a, b.
     */
    @Override
    public synchronized List<AttributeInfo> listAttributes() {
        List<AttributeInfo> attributeInfos = new ArrayList<>();
        attributeInfos.add(new AttributeInfo(DEFAULT_DATAFLOW_POOL_SIZE, Integer.class, "Default dataflow pool size"));
        attributeInfos.add(new AttributeInfo(DATAFLOW_POOL_EXHAUSTED_ACTION, Integer.class, "Pool exhausted action (Fail, Block, Grow)"));
        List<String> serviceNames = new ArrayList<>(dataflowPoolSizes.keySet());
        Collections.sort(serviceNames);
        serviceNames.forEach(name -> attributeInfos.add(new AttributeInfo(name, Integer.class, "Pool size for " + name + " service")));
        return attributeInfos;
    }

    /**
     * Synchronized like the other attribute methods, so removal does not interleave with reads or
     * writes of the map.
     */
    private synchronized void removeAttribute(String name) {
        dataflowPoolSizes.remove(name);
    }

    /**
     * Writes the size as a string into the service's attributes, keyed by the service's own name;
     * a null or empty attribute map is replaced by a new one. The service is then saved and the
     * size published, and nothing happens if the service is not found. When called from
     * setAttribute, value is already non-null because the default has been substituted.
     */
    @Transactional
    private void updatePersistedService(String serviceName, Integer value) {
        logger.trace("update attribute for PersistedService: {}", serviceName);
        ServiceConfiguration serviceConfiguration = getService(serviceName);
        if (serviceConfiguration != null) {
            Map<String, String> serviceAttributes = serviceConfiguration.getAttributes();
            if (null == serviceAttributes || serviceAttributes.isEmpty()) {
                serviceConfiguration.setAttributes(new HashMap<String,String>(){
                    {
                        put(serviceName, value.toString());
                    }
                });
            }else {
                serviceAttributes.put(serviceName, value.toString());
            }
            servicePersistenceManager.save(serviceConfiguration);
            serviceRuntimePublisher.updatePoolSizes(Collections.singletonMap(serviceName, value != null ? value : defaultDataflowPoolSize));
            logger.trace("Service {} updated", serviceName);
        }
    }
}
