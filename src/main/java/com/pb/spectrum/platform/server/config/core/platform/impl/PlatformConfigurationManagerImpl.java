/*
 * Answers platform configuration queries by gathering data from injected collaborators. It builds
 * version groups from the server display version, JVM and OS system properties, deployed service
 * stages and product resource modules, and reads addresses, ports and cluster settings from a
 * shared ClusterInfo. Collaborators arrive through setters and are used without null checks, so
 * those a method uses must be set before it runs. start() registers the ACL type that the READ
 * permission checks name. Every call rebuilds its result from current data; nothing is cached.
 */
package com.pb.spectrum.platform.server.config.core.platform.impl;

import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.config.api.platform.PlatformGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.prepost.PreAuthorize;

public class PlatformConfigurationManagerImpl implements PlatformConfigurationManager, PlatformInfo {

    private static final Log    log                         = LogFactory.getLog (PlatformConfigurationManager.class);

    private static final String SERVER_INFO_LABEL           = "Server Information";

    private static final String SYSTEM_INFO_LABEL           = "System Information";

    private static final String SERVICE_INFO_LABEL          = "Service Information";

    private static final String COMPONENT_INFO_LABEL          = "Component Information";

    private static final String SERVER_LABEL                = "Server";

    private static final String JAVA_LABEL                  = "Java";

    private static final String JAVA_VENDOR_LABEL           = "Java Vendor";

    private static final String OS_LABEL                    = "OS";

    private static final String OS_NAME_LABEL               = "OS Name";

    private static final String JAVA_VENDOR_PROPERTY        = "java.vendor";

    private static final String JAVA_VERSION_PROPERTY       = "java.version";

    private static final String OS_NAME_PROPERTY            = "os.name";

    private static final String OS_VERSION_PROPERTY         = "os.version";

    private StageConfigurationManager stageConfigManager;

    private AclConfigurationManager aclConfigurationManager;

    private ProductResourceConfigurationManager productResourceConfigurationManager;

    private ClusterNodeManager clusterNodeManager;

    /**
     * Shown as the version of the single Server entry; if it is never set, that entry carries a
     * null version.
     */
    private String  displayVersion;

    /**
     * Source of every address, port and cluster flag this class reports; the getters dereference
     * it directly.
     */
    private ClusterInfo clusterInfo;

    public void setStageConfigurationManager (StageConfigurationManager configManager) {
        this.stageConfigManager = configManager;
    }

    public void setAclConfigurationManager (AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    public void setProductResourceConfigurationManager (ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    public void setClusterNodeManager (ClusterNodeManager mgr) {
        this.clusterNodeManager = mgr;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setDisplayVersion (String displayVersion) {
        this.displayVersion = displayVersion;
    }

    @SystemMethod
    public void start() {
        // Registers the type named by PLATFORM_CONFIG_ACL_TYPE. The @PreAuthorize expressions
        // below repeat that name as a literal, so renaming it means changing both.
        this.aclConfigurationManager.registerType( PLATFORM_CONFIG_ACL_TYPE, 1, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Platform Configuration', 'READ')")
    public List<VersionGroup> getVersionGroups () {
        // The order is fixed, with one group each for server, system, services and product
        // resources, so callers always get four groups in that order.
        List<VersionGroup> groups = new ArrayList<>();
        groups.add( getServerGroup() );
        groups.add( getSystemGroup() );
        groups.add( getServiceGroup() );
        groups.add( getProductResourceGroup() );
        return groups;
    }

    private VersionGroup getServerGroup() {
        // One entry, labelled Server, carrying the injected display version.
        VersionInfo versionInfo = new VersionInfo( SERVER_LABEL, displayVersion );
        List<VersionInfo> versionInfos = new ArrayList<>();
        versionInfos.add( versionInfo );
        return new VersionGroup( SERVER_INFO_LABEL, versionInfos );
    }

    private VersionGroup getSystemGroup() {
        List<VersionInfo> versionInfos = new ArrayList<>( 0 );
        // Two entries are built, Java with its version and its vendor as an attribute, and OS with
        // its version and its name as an attribute, all read from JVM system properties at call
        // time.
        VersionInfo versionInfo = new VersionInfo( JAVA_LABEL, System.getProperty( JAVA_VERSION_PROPERTY ) );
        versionInfo.addAttribute( JAVA_VENDOR_LABEL, System.getProperty( JAVA_VENDOR_PROPERTY ) );
        versionInfos.add( versionInfo );
        versionInfo = new VersionInfo( OS_LABEL, System.getProperty( OS_VERSION_PROPERTY ) );
        versionInfo.addAttribute( OS_NAME_LABEL, System.getProperty( OS_NAME_PROPERTY ) );
        versionInfos.add( versionInfo );
        return new VersionGroup( SYSTEM_INFO_LABEL, versionInfos );
    }

    private VersionGroup getServiceGroup() {
        Collection<StageMetadata> stages = stageConfigManager.getStages();
        List<VersionInfo> versionInfos = new ArrayList<>();
        for (StageMetadata stage : stages) {
            // Only stages flagged as services are listed; other stages are skipped.
            if (stage.isService()) {
                Version version = stage.getVersion();
                // A missing Version object, or one whose getVersion() is null, yields an empty
                // string rather than null; otherwise the Version's toString() is shown.
                versionInfos.add( new VersionInfo( stage.getName(), version != null && version.getVersion() != null ? version.toString() : "" ) );
            }
        }
        return new VersionGroup( SERVICE_INFO_LABEL, versionInfos );
    }

    /** This returns a version group populated with all of the product resource instances that are deployed to the system.
     *  The product resource modules are used as the base versions.  All of the product resource instances are then
     *  added as children versions of the module they belong to. Instances without version info are shown as "N/A". */
    @Override
    public VersionGroup getProductResourceGroup() {
        try {
            // Keyed by module label; each value collects the version entries of that module's
            // instances in listing order.
            Map<String, List<VersionInfo>> versionInfoMap = new HashMap<> ();
            Collection<ProductResourceInstance> productResourceInstances = productResourceConfigurationManager.listProductResourceInstances();
            // sort the version infos into a map based on module labels
            productResourceInstances.forEach( (instance) -> {
                String displayName = instance.getModule().getLabel();
                VersionInfo versionInfo = instance.getVersionInfo();
                // An instance without version info still appears as a placeholder entry with
                // version N/A, so each module's child count matches its deployed instances.
                if( versionInfo == null ) {
                    versionInfo = new VersionInfo();
                    versionInfo.setVersion( "N/A" );
                }
                // computeIfAbsent creates the list for the first instance of a label; later
                // instances with the same label append to it.
                List<VersionInfo> subVersionInfos = versionInfoMap.computeIfAbsent( displayName, k -> new ArrayList<> ());
                subVersionInfos.add( versionInfo );
            });

            // create base version infos from the module names
            Collection<ProductResourceModule> productResourceModules = productResourceConfigurationManager.listProductResourceModules();
            // One parent entry is built per listed module, from its label alone; a module with no
            // instances stays as a parent with no children.
            List<VersionInfo> moduleVersionInfos = productResourceModules.stream().map(module -> new VersionInfo(module.getLabel()))
                    .collect(Collectors.toList());

            // add the mapped product resource instances to their corresponding base version infos
            moduleVersionInfos.forEach((versionInfo) ->{
                // The lookup uses the parent's getName(), so children attach only when that name
                // equals the label the instances were grouped by. Example: instances A1 and A2 of
                // a module labelled A and B1 of label B, with modules A and C listed, give A with
                // two children and C with none, and B1 is left out because no module B was listed.
                // Two modules sharing a label would each receive the same children.
                List<VersionInfo> instanceVersionInfos = versionInfoMap.get( versionInfo.getName() );
                if (instanceVersionInfos != null) {
                    instanceVersionInfos.forEach(versionInfo::addVersionInfo);
                }
            });

            // return a version group with all the product resource instances displayed from the different modules
            return new VersionGroup ( COMPONENT_INFO_LABEL, moduleVersionInfos );
        } catch (ProductResourceConfigurationException e) {
            // The checked configuration exception is wrapped in SpectrumRuntimeException, which
            // must be unchecked because the method declares no throws clause.
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * This method and getRuntimePort return the same values that getPlatformGatewayConfiguration
     * copies into its runtime host and port.
     */
    @PreAuthorize("hasDefaultPermission('Platform.System Platform Configuration', 'READ')")
    public String getRuntimeHostname () {
        return this.clusterInfo.getRuntimeAddress();
    }

    @PreAuthorize("hasDefaultPermission('Platform.System Platform Configuration', 'READ')")
    public int getRuntimePort () {
        return this.clusterInfo.getRuntimePort();
    }

    /**
     * Unlike the other guarded getters, this one uses hasPermission with a 'platform' target
     * rather than hasDefaultPermission. It returns the shared ClusterInfo field itself.
     */
    @PreAuthorize("hasPermission('platform', 'Platform.System Platform Configuration', 'READ')")
    public ClusterInfo getClusterInfo() {
        return this.clusterInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Platform Configuration', 'READ')")
    public PlatformGatewayConfiguration getPlatformGatewayConfiguration () {
        // A new configuration object is filled on each call with the configuration, transaction
        // and runtime host and port pairs plus the cluster flag.
        PlatformGatewayConfiguration config = new PlatformGatewayConfiguration();
        config.setConfigurationHost(this.clusterInfo.getConfigurationAddress());
        config.setConfigurationPort(this.clusterInfo.getConfigurationPort());
        config.setTransactionHost(this.clusterInfo.getTransactionAddress());
        config.setTransactionPort(this.clusterInfo.getTransactionPort());
        config.setRuntimeHost       ( this.clusterInfo.getRuntimeAddress());
        config.setRuntimePort       ( this.clusterInfo.getRuntimePort());
        config.setClusterEnabled    ( this.clusterInfo.isClusterEnabled());
        return config;
    }

    /**
     * The identifier comes from the node that ClusterNodeManager reports, not from ClusterInfo, so
     * this method needs clusterNodeManager injected.
     */
    @Override
    public String getInstanceIdentifier() {
        return this.clusterNodeManager.getClusterNode().getId();
    }

    @Override
    public boolean isClusterEnabled() {
        return this.clusterInfo.isClusterEnabled();
    }

    @Override
    public List<String> getClusterSeeds() {
        return this.clusterInfo.getClusterSeeds();
    }

    @Override
    public String getClusterAddress() {
        return this.clusterInfo.getClusterAddress();
    }

    /**
     * This method and getAgentUrl use the same HttpInfo builder; this one passes the configuration
     * address, while getAgentUrl passes the cluster address.
     */
    @Override
    public String getBaseUrl() {
        return this.clusterInfo.getHttpInfo().getBaseUrl( this.clusterInfo.getConfigurationAddress() );
    }

    @Override
    public String getAgentUrl() {
        return this.clusterInfo.getHttpInfo().getBaseUrl( this.clusterInfo.getClusterAddress() );
    }

    @Override
    public List<String> getClusterSeedsIP() {
        return this.clusterInfo.getClusterSeedsIP();
    }
}
