/*
 * Deploys the configuration part of a car module into a Spring application context. Platform
 * services are first handed in through setters and only stored. When deployItems runs, it builds a
 * ConfigurationCarFile from the car metadata, URL, context class loader, JSON mapper and version
 * strings. It then fills the context with those services as named singletons and adds a chain of
 * bean post-processors. The getters read entity types, stage and activity metadata, dataflow and
 * report templates, resource connection metadata and the runtime context from that file.
 * configurationCarFile stays null until the first deploy, so only the entity type and report
 * template getters may be called earlier.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.type.ConversionManager;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.glossary.GlossaryTypeManager;
import com.pb.spectrum.api.index.IndexClientConfig;
import com.pb.spectrum.api.index.RestClientFactory;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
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
import com.pb.spectrum.platform.server.common.debug.DebugManagerBeanPostProcessor;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.CarInfo;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.filedownload.server.FileDownloadBeanPostProcessor;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.metadata.MetadataPersisterAnnotationPostProcessor;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.car.type.ComplexTypesConfigurationPostProcessor;
import com.pb.spectrum.platform.server.config.core.deploy.jdbc.DeployedDriverConfigurationPostProcessor;
import com.pb.spectrum.platform.server.config.core.deploy.remote.RemoteComponentConfigurationPostProcessor;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanFactory;
import com.pb.spectrum.platform.server.config.properties.deploy.PropertiesMBeanPostProcessor;
import com.pb.spectrum.productsdk.api.separator.SeparatorManager;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Extends CarDeployment, which supplies getCarMetadata, getUrl, getModuleInfo, getAppContext,
 * debugRegistrar and httpClientFactory used below. Most fields are services that
 * updateApplicationContext exposes under fixed "Platform." bean names; a few feed post-processors
 * or the ConfigurationCarFile constructor instead.
 */
public class ConfigurationCarDeployment extends CarDeployment {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationCarDeployment.class);

    /**
     * Appended to the superclass context name, so a base name of "Core" becomes
     * "CoreConfiguration".
     */
    private static final String CONFIGURATION_CONTEXT = "Configuration";

    /**
     * Null until deployItems succeeds, and replaced on every later deploy. undeployItems never
     * clears it, so getters keep returning data from the last deployed file.
     */
    private ConfigurationCarFile configurationCarFile;

    private EntityManager entityManager;

    private IndexManager indexManager;

    private RelationshipManager relationshipManager;

    private GraphProvider graphProvider;

    /**
     * Registered twice, under "Platform.EntityCacheFactory" and "Platform.LockFactory", so both
     * names resolve to this one instance.
     */
    private EntityCacheFactory entityCacheFactory;

    /**
     * Passed into ConfigurationCarFile for reading the car contents and also registered as
     * "Platform.ObjectMapper".
     */
    private ObjectMapper jsonObjectMapper;
    /**
     * Separate mapper registered only as "Platform.ObjectDataBeanMapper"; it is not used to read
     * the car file.
     */
    private ObjectMapper jsonDataBeanObjectMapper;

    private RemoteManagerProxyFactory remoteManagerProxyFactory;

    private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;

    private ProductSecurityManager productSecurityManager;
    private ProductAclManager productAclManager;

    private ResourceConnectionProvider resourceConnectionProvider;

    /**
     * Never registered directly; the context gets an anonymous delegate that reads this field on
     * each call.
     */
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

    /**
     * Shared by ComplexTypesConfigurationPostProcessor, TypeConverterFactoryPostProcessor and the
     * ConversionManager lambda, so all three see the same conversion configuration.
     */
    private ConversionConfigurationManager conversionConfigurationManager;

    private JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager;
    
    private ProductJobExecutor productJobExecutor;

    private SeparatorManager separatorManager;

    private DataBeanConverter dataBeanConverter;

    /**
     * Like resourceConnectionConfigurator, exposed only through a delegate that forwards both the
     * getter and the setter to this field.
     */
    private NoHostOpVerifierManager noHostOpVerifierManager;

    /**
     * Along with displayVersion, passed as-is to the ConfigurationCarFile constructor; neither is
     * otherwise read here.
     */
    private String version;

    private String displayVersion;

    /**
     * Camel context that FileDownloadBeanPostProcessor receives as its REST context.
     */
    private CamelContext fileDownloadContext;

    private PropertiesMBeanFactory propertiesMBeanFactory;

    /**
     * Given to PropertiesMBeanPostProcessor, which must have it set before any bean of the context
     * is created.
     */
    private DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar;

    /**
     * Defaults to an empty list so the final forEach in updateApplicationContext adds nothing when
     * no extra post-processors are supplied.
     */
    private List<BeanPostProcessor> beanPostProcessors =Collections.emptyList();

    private GlossaryTypeManager glossaryTypeManager;

    private WorkflowManager workflowManager;
    
    /**
     * Each setter only stores a reference. Nothing is read until deployItems runs, so setters may
     * come in any order but must all precede deployment.
     */
    void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    void setIndexManager(IndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) { this.relationshipManager = relationshipManager; }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
        this.entityCacheFactory = entityCacheFactory;
    }

    void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }

    void setRemoteManagerProxyFactory(RemoteManagerProxyFactory remoteManagerProxyFactory) {
        this.remoteManagerProxyFactory = remoteManagerProxyFactory;
    }

    public void setPlatformMetadataConfigurationManager(PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
        this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
    }

    void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    void setProductAclManager(ProductAclManager productAclManager) {
        this.productAclManager = productAclManager;
    }

    void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    void setResourceConnectionConfigurator(ResourceConnectionConfigurator resourceConnectionConfigurator) {
        this.resourceConnectionConfigurator = resourceConnectionConfigurator;
    }

    public void setProductResourceConfigurationManager(ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    void setPlatformInfo(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    void setIndexClientConfig(IndexClientConfig indexClientConfig) {
        this.indexClientConfig = indexClientConfig;
    }

    void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    void setSettingManager(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    void setTypeConfigurationManager(TypeConfigurationManager typeConfigurationManager) {
        this.typeConfigurationManager = typeConfigurationManager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    void setAdapterConfigurationManager(RESTAdapterConfigurationManager adapterConfigurationManager) {
        this.adapterConfigurationManager = adapterConfigurationManager;
    }

    void setNoHostOpVerifierManager(NoHostOpVerifierManager noHostOpVerifierManager) {
        this.noHostOpVerifierManager = noHostOpVerifierManager;
    }

    public void setConversionConfigurationManager(ConversionConfigurationManager conversionConfigurationManager) {
        this.conversionConfigurationManager = conversionConfigurationManager;
    }

    void setJdbcDataSourceConfigurationManager(JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager) {
        this.jdbcDataSourceConfigurationManager = jdbcDataSourceConfigurationManager;
    }

    void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    void setSeparatorManager(SeparatorManager separatorManager) {
        this.separatorManager = separatorManager;
    }

    void setDataBeanConverter(DataBeanConverter dataBeanConverter) {
        this.dataBeanConverter = dataBeanConverter;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    void setFileDownloadContext(CamelContext fileDownloadContext) {
        this.fileDownloadContext = fileDownloadContext;
    }

    void setBeanPostProcessors(List<BeanPostProcessor> beanPostProcessors){
        this.beanPostProcessors=beanPostProcessors;
    }

    void setPropertiesMBeanFactory(PropertiesMBeanFactory propertiesMBeanFactory) {
        this.propertiesMBeanFactory = propertiesMBeanFactory;
    }

    void setDeploymentRegistrar(DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar) {
        this.deploymentRegistrar = deploymentRegistrar;
    }

    void setGlossaryTypeManager(GlossaryTypeManager glossaryTypeManager) {
        this.glossaryTypeManager = glossaryTypeManager;
    }

    public void setWorkflowManager(WorkflowManager workflowManager) {
        this.workflowManager = workflowManager;
    }

    /**
     * Package-private, so only code in this package can create a deployment; carInfo goes straight
     * to CarDeployment.
     */
    ConfigurationCarDeployment(CarInfo carInfo) {
        super(carInfo);
    }

    /**
     * Get a list of {@link EntityType}s for this car file.
     *
     * @return list of entity type definitions, empty if the car file is not deployed
     */
    public List<EntityType> getEntityTypeDefinitions() {
        // Null-safe: before deployItems has built the car file this returns an empty list rather
        // than failing.
        return this.configurationCarFile != null ? this.configurationCarFile.getEntityTypeDefinitions() : Collections.emptyList();
    }

    /**
     * Unlike getEntityTypeDefinitions, there is no null check here, so this needs deployItems to
     * have run first.
     */
    public List<StageMetadata> getStageMetadatas() {
        return this.configurationCarFile.getStageMetadatas();
    }

    /**
     * Same precondition as getStageMetadatas: configurationCarFile must already be built.
     */
    public List<ActivityMetadata> getActivityMetadatas() {
        return this.configurationCarFile.getActivityMetadatas();
    }

    /**
     * Reads the dataflow templates from the deployed car file; requires a prior deployItems call.
     */
    public Collection<DataflowTemplateSpecification> getDataflowTemplateSpecifications() {
        return this.configurationCarFile.getDataflowTemplates();
    }

    public List<ReportTemplateDefinition> getReportTemplateDefinitions() {
        // Null-safe in the same way as getEntityTypeDefinitions, returning an empty list before
        // deployment.
        return this.configurationCarFile != null ? this.configurationCarFile.getReportTemplates() : Collections.emptyList();
    }

    @Override
    protected String getContextName() {
        // Keeps the superclass name as a prefix so this context stays tied to its car while
        // staying distinct from other contexts the superclass builds.
        return super.getContextName() + CONFIGURATION_CONTEXT;
    }

    /**
     * Builds the car file before touching the context. If the ConfigurationCarFile constructor
     * throws, no singletons or post-processors are added and configurationCarFile keeps its
     * earlier value.
     */
    protected void deployItems(GenericApplicationContext appContext) throws DeploymentException {
        logger.debug("Deploying configuration bean registry: {}", appContext.getDisplayName());

        // Uses the application context's class loader so classes packaged in the car resolve while
        // its contents are read.
        this.configurationCarFile = new ConfigurationCarFile(this.getCarMetadata(), this.getUrl(), appContext.getClassLoader(), jsonObjectMapper, this.version, this.displayVersion);

        updateApplicationContext(appContext);
    }

    /**
     * Only logs the undeploy; the singletons, post-processors and configurationCarFile are left as
     * they are.
     */
    protected void undeployItems(GenericApplicationContext appContext) {
        logger.info("Undeploying configuration bean registry: {}", appContext.getDisplayName());
    }

    /**
     * Registers platform services as singletons and adds post-processors on the context's bean
     * factory. Spring's registerSingleton rejects a null object or an already bound name, so every
     * registered field must be set, and this may run only once per context.
     */
    private void updateApplicationContext(GenericApplicationContext appContext) {
        appContext.getBeanFactory().registerSingleton("Platform.EntityManager", this.entityManager);
        appContext.getBeanFactory().registerSingleton("Platform.IndexManager", this.indexManager);
        appContext.getBeanFactory().registerSingleton("Platform.RelationshipManager", this.relationshipManager);
        appContext.getBeanFactory().registerSingleton("Platform.GraphProvider", this.graphProvider);
        appContext.getBeanFactory().registerSingleton("Platform.EntityCacheFactory", this.entityCacheFactory);
        // The entity cache factory also serves as the lock factory.
        appContext.getBeanFactory().registerSingleton("Platform.LockFactory", this.entityCacheFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", this.jsonObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", this.jsonDataBeanObjectMapper);
        appContext.getBeanFactory().registerSingleton("Platform.RemoteManagerProxyFactory", this.remoteManagerProxyFactory);
        appContext.getBeanFactory().registerSingleton("Platform.ProductSecurityManager", this.productSecurityManager);
        appContext.getBeanFactory().registerSingleton("Platform.ProductAclManager", this.productAclManager);
        appContext.getBeanFactory().registerSingleton("Platform.DataMapFactory", this.dataMapFactory);

        // An anonymous delegate rather than the stored manager, so beans see only the interface.
        // It also reads noHostOpVerifierManager on every call, so a later setter call takes
        // effect.
        appContext.getBeanFactory().registerSingleton("Platform.NoHostOpVerifierManager", new NoHostOpVerifierManager() {

            @Override
            public boolean isNoHostOpVerifierConfiguration() {
                return noHostOpVerifierManager.isNoHostOpVerifierConfiguration();
            }

            @Override
            public void setNoHostOpVerifierConfiguration(boolean NoHostOpVerifier) {
               noHostOpVerifierManager.setNoHostOpVerifierConfiguration(NoHostOpVerifier);
            }
        });

        // Post-processors run in the order they are added: complex types first, then type
        // converters, web service adapters, drivers, debug, metadata persisters, remote
        // components, file download, properties MBeans and finally any extras.
        ComplexTypesConfigurationPostProcessor complexTypesPostProcessor = new ComplexTypesConfigurationPostProcessor(this.typeConfigurationManager, this.conversionConfigurationManager);
        appContext.getBeanFactory().addBeanPostProcessor(complexTypesPostProcessor);

        TypeConverterFactoryPostProcessor typeConverterFactoryPostProcessor = new TypeConverterFactoryPostProcessor(this.conversionConfigurationManager);
        appContext.getBeanFactory().addBeanPostProcessor(typeConverterFactoryPostProcessor);

        WebServiceAdaptersAnnotationPostProcessor adaptersAnnotationPostProcessor = new WebServiceAdaptersAnnotationPostProcessor();
        adaptersAnnotationPostProcessor.setAdapterConfigurationManager(this.adapterConfigurationManager);
        appContext.getBeanFactory().addBeanPostProcessor(adaptersAnnotationPostProcessor);

        // Uses the module info inherited from CarDeployment to tie deployed JDBC drivers to this
        // module.
        appContext.getBeanFactory().addBeanPostProcessor(new DeployedDriverConfigurationPostProcessor(this.jdbcDataSourceConfigurationManager, getModuleInfo()));

        DebugManagerBeanPostProcessor debugManagerBeanPostProcessor = new DebugManagerBeanPostProcessor();
        // debugRegistrar is inherited from CarDeployment rather than set through this class.
        debugManagerBeanPostProcessor.setDebugRegistrar(this.debugRegistrar);
        appContext.getBeanFactory().addBeanPostProcessor(debugManagerBeanPostProcessor);

        MetadataPersisterAnnotationPostProcessor metadataPersisterAnnotationPostProcessor = new MetadataPersisterAnnotationPostProcessor();
        metadataPersisterAnnotationPostProcessor.setPlatformMetadataConfigurationProvider(this.platformMetadataConfigurationManager);
        appContext.getBeanFactory().addBeanPostProcessor(metadataPersisterAnnotationPostProcessor);
        // The same post-processor instance is also registered as a singleton, so other beans can
        // look it up by name as well as being processed by it.
        appContext.getBeanFactory().registerSingleton("metadataPersisterAnnotation.PostProcessor", metadataPersisterAnnotationPostProcessor);
        // The metadata configuration manager is both the provider for the post-processor above and
        // a bean in its own right.
        appContext.getBeanFactory().registerSingleton("Platform.MetadataPersisterProvider", this.platformMetadataConfigurationManager);
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionProvider", this.resourceConnectionProvider);
        // Delegate that forwards both methods to the resourceConnectionConfigurator field when
        // called, hiding the stored object's concrete class.
        appContext.getBeanFactory().registerSingleton("Platform.ResourceConnectionConfigurator", new ResourceConnectionConfigurator() {
            @Override
            public void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly, Map<String, Serializable> options) throws ResourceConnectionException {
                resourceConnectionConfigurator.createConnection(type, connectionName, readOnly, options);

            }
            @Override
            public Collection<String> listConnectionNamesByType(String resourceConnectionTypeName) {
                return resourceConnectionConfigurator.listConnectionNamesByType(resourceConnectionTypeName);
            }
        });
        // Wrapped in PlatformInfoProxy so beans get only the PlatformInfo methods and not the
        // concrete instance.
        appContext.getBeanFactory().registerSingleton("Platform.PlatformInfo",new PlatformInfoProxy(platformInfo));
        appContext.getBeanFactory().registerSingleton("Platform.IndexClientConfig",this.indexClientConfig);
        appContext.getBeanFactory().registerSingleton("Platform.IndexClientFactory",this.restClientFactory);
        appContext.getBeanFactory().registerSingleton("Platform.SettingManager",this.settingManager);
        appContext.getBeanFactory().registerSingleton("Platform.AuditLogger",this.auditLogger);
        // ConversionManager is supplied as a lambda that asks conversionConfigurationManager for
        // the conversion configuration on every call, not a snapshot taken at registration.
        appContext.getBeanFactory().registerSingleton("Platform.ConversionManager",(ConversionManager) () -> conversionConfigurationManager.getConversionConfiguration());
        appContext.getBeanFactory().registerSingleton("Platform.JobExecutor",this.productJobExecutor);
        appContext.getBeanFactory().registerSingleton("Platform.SeparatorManager",this.separatorManager);
        appContext.getBeanFactory().registerSingleton("Platform.DataBeanConverter",this.dataBeanConverter);
        // httpClientFactory is an inherited field; like the others it must be non-null when this
        // runs.
        appContext.getBeanFactory().registerSingleton("Platform.HttpClientFactory",this.httpClientFactory);
        appContext.getBeanFactory().registerSingleton("Platform.GlossaryTypeManager",this.glossaryTypeManager);
        appContext.getBeanFactory().registerSingleton("Platform.WorkflowManager",this.workflowManager);

        RemoteComponentConfigurationPostProcessor remoteComponentConfigurationPostProcessor = new RemoteComponentConfigurationPostProcessor();
        remoteComponentConfigurationPostProcessor.setProductResourceConfigurationManager(this.productResourceConfigurationManager);
        // The product name given to remote components is the car metadata name, not the context
        // display name.
        remoteComponentConfigurationPostProcessor.setProductName(this.getCarMetadata().getName());
        appContext.getBeanFactory().addBeanPostProcessor(remoteComponentConfigurationPostProcessor);

        FileDownloadBeanPostProcessor fileDownloadPostProcessor = new FileDownloadBeanPostProcessor();
        // Receives this deployment's getAppContext() rather than the appContext parameter passed
        // into updateApplicationContext.
        fileDownloadPostProcessor.setApplicationContext(this.getAppContext());
        fileDownloadPostProcessor.setRestCamelContext(fileDownloadContext);
        appContext.getBeanFactory().addBeanPostProcessor(fileDownloadPostProcessor);

        PropertiesMBeanPostProcessor propertiesMBeanPostProcessor = new PropertiesMBeanPostProcessor();
        propertiesMBeanPostProcessor.setDeploymentRegistrar(this.deploymentRegistrar);
        propertiesMBeanPostProcessor.setPropertiesMBeanFactory(this.propertiesMBeanFactory);
        // The container path is the module install directory taken from getModuleInfo.
        propertiesMBeanPostProcessor.setContainerPath(new File(getModuleInfo().getInstallPath()));
        appContext.getBeanFactory().addBeanPostProcessor(propertiesMBeanPostProcessor);

        // Extra post-processors are added last, after every built-in one, so they run after them
        // on each bean.
        beanPostProcessors.forEach(beanPostProcessor -> {
            appContext.getBeanFactory().addBeanPostProcessor(beanPostProcessor);
        });
    }

    public ResourceConnectionMetadata getResourceConnectionMetadata() {
        // Requires deployItems to have built configurationCarFile first.
        return this.configurationCarFile.getResourceConnectionMetadata();
    }

    public GenericApplicationContext getRuntimeContext() {
        // Returns the runtime context held by the car file, which is separate from the context
        // populated above; requires a prior deploy.
        return this.configurationCarFile.getRuntimeContext();
    }


    /**
     * Forwards every PlatformInfo method to the wrapped instance unchanged and adds no behaviour
     * of its own.
     */
    static class PlatformInfoProxy implements PlatformInfo{
        /**
         * Fixed at construction. Unlike the anonymous delegates above, it does not follow later
         * changes to the outer platformInfo field.
         */
        private PlatformInfo platformInfo;
        PlatformInfoProxy(PlatformInfo platformInfo) {
            this.platformInfo = platformInfo;
        }
        @Override
        public String getInstanceIdentifier(){
            // Pure delegation: each method below returns the wrapped instance's value, including
            // any null it returns.
            return platformInfo.getInstanceIdentifier();
        }

        @Override
        public boolean isClusterEnabled() {
            return platformInfo.isClusterEnabled();
        }
        @Override
        public List<String> getClusterSeeds() {
            return platformInfo.getClusterSeeds();
        }
        @Override
        public String getClusterAddress(){
            return platformInfo.getClusterAddress();
        }
        @Override
        public String getBaseUrl() {
            return platformInfo.getBaseUrl();
        }
        @Override
        public String getAgentUrl() {
            return platformInfo.getAgentUrl();
        }
        @Override
        public List<String> getClusterSeedsIP() {
            return platformInfo.getClusterSeedsIP();
        }
    }
}
