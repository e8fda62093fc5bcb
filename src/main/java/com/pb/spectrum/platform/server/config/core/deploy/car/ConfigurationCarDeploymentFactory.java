/*
 * Holds platform services and managers that are injected through setters. On each create call it
 * makes a new ConfigurationCarDeployment for the given CarInfo and copies every held reference
 * onto it. No field is transformed, checked or copied, so each deployment receives the same
 * instances this factory holds, and all CARs share one entity manager, one registrar and so on.
 * All setters must have run before the first create, because create reads the fields at call time.
 * A setter called later affects only deployments created after it, and a field left unset reaches
 * the deployment as null.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.glossary.GlossaryTypeManager;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.model.DataBeanConverter;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.remoting.RemoteManagerProxyFactory;
import com.pb.spectrum.api.security.NoHostOpVerifierManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.api.workflow.WorkflowManager;
import com.pb.spectrum.platform.server.common.api.deploy.DeploymentRegistrar;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeploymentFactory;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanFactory;
import com.pb.spectrum.productsdk.api.separator.SeparatorManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Makes the configuration deployment of each CAR the host deploys, handing it the platform services
 * its context offers to the CAR's beans and the managers its post-processors feed.
 */
public class ConfigurationCarDeploymentFactory implements CarDeploymentFactory {

    /**
     * Each field matches one deployment setter. Adding a service therefore needs a field, a setter
     * here and a line in create; if the line in create is left out, the deployment gets null for
     * that service with no error.
     */
    private EntityManager entityManager;
    private IndexManager indexManager;
    private RelationshipManager relationshipManager;
    private GraphProvider graphProvider;
    private EntityCacheFactory entityCacheFactory;
    /**
     * Two fields of the same ObjectMapper type, one general and one for data beans. The compiler
     * cannot tell them apart, so create must pass each one to its matching deployment setter.
     */
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;
    private RemoteManagerProxyFactory remoteManagerProxyFactory;
    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;
    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;
    private ResourceConnectionProvider resourceConnectionProvider;
    private ResourceConnectionConfigurator resourceConnectionConfigurator;
    private ProductResourceConfigurationManager productResourceConfigurationManager;
    private PlatformInfo platformInfo;
    private IndexClientConfig indexClientConfig;
    private RestClientFactory restClientFactory;
    private SettingManager settingManager;
    private AuditLogger auditLogger;
    private TypeConfigurationManager typeConfigurationManager;
    private DataMapFactory dataMapFactory;
    private RESTAdapterConfigurationManager adapterConfigurationManager;
    private ConversionConfigurationManager conversionConfigurationManager;
    private JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager;
    private ProductJobExecutor productJobExecutor;
    private SeparatorManager separatorManager;
    private DataBeanConverter dataBeanConverter;
    private NoHostOpVerifierManager noHostOpVerifierManager;
    /**
     * version and displayVersion are both plain Strings and are passed on unchanged; nothing here
     * checks their format or derives one from the other.
     */
    private String version;
    private String displayVersion;
    private PropertiesMBeanFactory propertiesMBeanFactory;
    /**
     * Each deployment is handed this one shared registrar instance, typed to BeanPostProcessor,
     * not a registrar of its own.
     */
    private DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar;
    private GlossaryTypeManager glossaryTypeManager;
    private WorkflowManager workflowManager;

    /**
     * Like the other setters, this only stores its argument. There is no null check, and
     * deployments already created are not affected.
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
        this.entityCacheFactory = entityCacheFactory;
    }

    /**
     * Wiring must give this and setJsonDataBeanObjectMapper their intended mappers; passing the
     * same mapper to both compiles and runs without complaint.
     */
    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    public void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    public void setPlatformMetadataConfigurationManager(PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProductAclManager(ProductAclManager productAclManager) {
        this.productAclManager = productAclManager;
    }

    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    public void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    public void setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    public void setIndexClientConfig(IndexClientConfig indexClientConfig) {
        this.indexClientConfig = indexClientConfig;
    }

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    public void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public void setTypeConfigurationManager(TypeConfigurationManager typeConfigurationManager) {
        this.typeConfigurationManager = typeConfigurationManager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    /**
     * The property name is adapterConfigurationManager, taken from this setter, even though the
     * type is RESTAdapterConfigurationManager; bean wiring must use that property name.
     */
    public void setAdapterConfigurationManager(RESTAdapterConfigurationManager adapterConfigurationManager) {
        this.adapterConfigurationManager = adapterConfigurationManager;
    }

    public void setConversionConfigurationManager(ConversionConfigurationManager conversionConfigurationManager) {
        this.conversionConfigurationManager = conversionConfigurationManager;
    }

    public void setJdbcDataSourceConfigurationManager(JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager) {
        this.jdbcDataSourceConfigurationManager = jdbcDataSourceConfigurationManager;
    }

    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    /**
     * The type is the SeparatorManager interface, so any implementation can be wired here,
     * including a DataServerConfigurationManager, which extends it.
     */
    public void setSeparatorManager(SeparatorManager separatorManager) {
        this.separatorManager = separatorManager;
    }

    public void setDataBeanConverter(DataBeanConverter dataBeanConverter) {
        this.dataBeanConverter = dataBeanConverter;
    }

    public void setNoHostOpVerifierManager(NoHostOpVerifierManager noHostOpVerifierManager) {
        this.noHostOpVerifierManager = noHostOpVerifierManager;
    }

    /**
     * Stored as given and passed verbatim to each deployment created afterwards.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public void setPropertiesMBeanFactory(PropertiesMBeanFactory propertiesMBeanFactory) {
        this.propertiesMBeanFactory = propertiesMBeanFactory;
    }

    public void setDeploymentRegistrar(DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar) {
        this.deploymentRegistrar = deploymentRegistrar;
    }

    public void setGlossaryTypeManager(GlossaryTypeManager glossaryTypeManager) {
        this.glossaryTypeManager = glossaryTypeManager;
    }

    public void setWorkflowManager(WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
    }

    @Override
    public CarDeployment create(CarInfo carInfo) {
        // The CarInfo is the only input specific to one CAR; everything else comes from this
        // factory's shared fields.
        ConfigurationCarDeployment deployment = new ConfigurationCarDeployment(carInfo);
        // Every one of the 34 fields is copied here, in declaration order. None is skipped or
        // given a default, so a null field becomes null on the deployment.
        deployment.setEntityManager(entityManager);
        deployment.setIndexManager(indexManager);
        deployment.setRelationshipManager(relationshipManager);
        deployment.setGraphProvider(graphProvider);
        deployment.setEntityCacheFactory(entityCacheFactory);
        // The two mappers go to separately named setters of the same type; swapping these two
        // lines would compile, and the mistake would only appear at run time.
        deployment.setJsonObjectMapper(jsonObjectMapper);
        deployment.setJsonDataBeanObjectMapper(jsonDataBeanObjectMapper);
        deployment.setRemoteManagerProxyFactory(remoteManagerProxyFactory);
        deployment.setPlatformMetadataConfigurationManager(platformMetadataConfigurationManager);
        deployment.setProductSecurityManager(productSecurityManager);
        deployment.setProductAclManager(productAclManager);
        deployment.setResourceConnectionProvider(resourceConnectionProvider);
        deployment.setResourceConnectionConfigurator(resourceConnectionConfigurator);
        deployment.setProductResourceConfigurationManager(productResourceConfigurationManager);
        deployment.setPlatformInfo(platformInfo);
        deployment.setIndexClientConfig(indexClientConfig);
        deployment.setRestClientFactory(restClientFactory);
        deployment.setSettingManager(settingManager);
        deployment.setAuditLogger(auditLogger);
        deployment.setTypeConfigurationManager(typeConfigurationManager);
        deployment.setDataMapFactory(dataMapFactory);
        deployment.setAdapterConfigurationManager(adapterConfigurationManager);
        deployment.setConversionConfigurationManager(conversionConfigurationManager);
        deployment.setJdbcDataSourceConfigurationManager(jdbcDataSourceConfigurationManager);
        deployment.setProductJobExecutor(productJobExecutor);
        deployment.setSeparatorManager(separatorManager);
        deployment.setDataBeanConverter(dataBeanConverter);
        deployment.setNoHostOpVerifierManager(noHostOpVerifierManager);
        // The same holds for the two version strings: both are String, so the compiler would not
        // catch a swap.
        deployment.setVersion(version);
        deployment.setDisplayVersion(displayVersion);
        deployment.setPropertiesMBeanFactory(propertiesMBeanFactory);
        // Passes the same registrar instance to every deployment this factory creates.
        deployment.setDeploymentRegistrar(deploymentRegistrar);
        deployment.setGlossaryTypeManager(glossaryTypeManager);
        deployment.setWorkflowManager(workflowManager);
        // Returned through the CarDeployment interface; nothing else is done to the deployment
        // here, such as starting it.
        return deployment;
    }
}
