/*
 * Links each service configuration to the product resource instances named as defaults of its
 * database-resource options, storing them as "serviceDefault" relationships, and drops those links
 * when the service is removed. The setters inject four collaborators, which must be set before
 * initialize, persist or remove run. initialize registers graph traversal rules so that impact
 * analysis walks from a resource to its services and lineage walks from a service back to its
 * resources. persist reads the stage's options, resolves each non-empty default in the resource
 * store and relates the resource to the service. Checked store failures are rethrown unchecked.
 */
package com.pb.spectrum.platform.server.config.core.service.persistence;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManager;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationStore;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

/**
 * 
 * Creates relationships between ServiceConfigurations and DbResources.
 * 
 */
@EntityMetadataPersister(entityClass = ServiceConfiguration.class)
public class ServiceToResourcePersister implements MetadataPersister<ServiceConfiguration> {

	/**
	 * Shared by relate, unrelate and all four registered transitions; if these disagree,
	 * traversals and removal would miss stored edges.
	 */
	private static final String SERVICE_DEFAULT_LABEL = "serviceDefault";
    private StageConfigurationManager stageConfigurationManager;
    private RelationshipManager relationshipManager;
    private ProductResourceConfigurationStore productResourceConfigurationStore;
    private MetadataGraphManager metadataGraphManager;
    
    
    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
    	this.relationshipManager = relationshipManager;
	}

    public void setProductResourceConfigurationStore(ProductResourceConfigurationStore productResourceConfigurationStore) {
        this.productResourceConfigurationStore = productResourceConfigurationStore;
    }

    public void setMetadataGraphManager(MetadataGraphManager metadataGraphManager) {
		this.metadataGraphManager = metadataGraphManager;
	}
    
    /**
     * Dereferences metadataGraphManager, so setMetadataGraphManager must be called first.
     */
    public void initialize() {    	
		// Impact transitions go from a resource along outgoing serviceDefault edges to services,
		// matching persist, which passes the resource first to relate.
		metadataGraphManager.registerTailImpactAnalysisTransition(
				Transitions.label("platform_ProductResourceInstance").outgoing(SERVICE_DEFAULT_LABEL).label("platform_ServiceConfiguration"),
			Inclusion.Include, new String[0]);
		metadataGraphManager.registerHeadImpactAnalysisTransition(
				Transitions.label("platform_ProductResourceInstance").outgoing(SERVICE_DEFAULT_LABEL).label("platform_ServiceConfiguration"),
				Inclusion.Include, new String[0]);
		// Lineage transitions walk the same edges the other way, from a service through incoming
		// edges back to its resources.
		metadataGraphManager.registerHeadLineageTransition(
				Transitions.label("platform_ServiceConfiguration").incoming(SERVICE_DEFAULT_LABEL).label("platform_ProductResourceInstance"),
			Inclusion.Include, new String[0] );
		metadataGraphManager.registerTailLineageTransition(
				Transitions.label("platform_ServiceConfiguration").incoming(SERVICE_DEFAULT_LABEL).label("platform_ProductResourceInstance"),
			Inclusion.Include, new String[0] );
	}
  
    
	@Override
    public void persist(ServiceConfiguration service) {
        try{
            // The stage is looked up by the service's name; a service with no matching stage gets
            // no relationships at all.
            StageMetadata stageMetadata = stageConfigurationManager.getStage(service.getName());
            if( stageMetadata != null){
	            for( Option option : stageMetadata.getStageInterface().getOptions()){
	                // Only options flagged as database resources are considered; defaults of other
	                // options are ignored.
	                if( option.isDbResource()){
	                    String value = (String) service.getOptionDefaults().get(option.getName());
                        // A missing default gives null and an empty one is skipped, so neither
                        // triggers a store lookup.
                        if(value != null && !value.isEmpty()){
	                        // The resource is resolved from the option's product and module plus
	                        // the default value; for example, a default of "db1" is looked up as
	                        // "db1" within that option's product and module.
	                        ProductResourceInstance resource = getResource(option, value);
	                        // An unknown resource is skipped silently rather than failing the
	                        // persist.
	                        if( resource != null){
	                        	// The optionName property records which option named this resource
	                        	// as its default.
	                        	relationshipManager.relate(resource, SERVICE_DEFAULT_LABEL, service, RelationshipProperty.eq("optionName", option.getName()));
	                        }
	                    }
	                }
				}
            }
        }catch(ProductResourceConfigurationException e){
            // Wrapping lets the method keep the MetadataPersister signature, which declares no
            // checked exception.
            throw new RuntimeException(e);
        }
	}

    @Override
    public void remove(ServiceConfiguration service) {
        try {
            unrelateServiceAndResource(service);
        }catch(ProductResourceConfigurationException e){
            throw new RuntimeException(e);
        }
    }

    private void unrelateServiceAndResource(ServiceConfiguration service) throws ProductResourceConfigurationException {
        if (service != null) {
            // Removes every serviceDefault edge touching the service in both directions, whatever
            // its optionName; a null service is ignored.
            relationshipManager.unrelate(service, SERVICE_DEFAULT_LABEL, Direction.BOTH);
        }
    }
    
    private ProductResourceInstance getResource(Option option, String value) throws ProductResourceConfigurationException {
        return productResourceConfigurationStore.get(option.getProduct(), option.getModule(), value);
    }

}
