/*
 * Keeps graph links between a dataflow stage and the product resource instances named by its
 * database-resource options. persist first drops every existing "dbResourceOption" link of the
 * stage. It then looks up each non-empty database-resource option value by product, module and
 * value, and links any resource found to the stage. remove only drops the links. initialize
 * registers impact-analysis and lineage transitions over the same edge label. The three setters
 * must run before initialize, persist or remove, because those dereference the injected
 * collaborators.
 */
package com.pb.spectrum.platform.server.config.core.resource.persistence;

import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.api.metadata.stage.DataflowStageInfo;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManager;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationStore;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@EntityMetadataPersister(entityClass=DataflowStageInfo.class)
public class ResourceToStagePersister implements MetadataPersister<DataflowStageInfo> {
    /**
     * Edge label used for both linking and unlinking; it matches the "dbResourceOption" literal in
     * the transitions registered by initialize.
     */
    private static final String STAGE_TO_DB_RESOURCE_LABEL = "dbResourceOption";
    /**
     * Field of the platform_DataflowStage node that is matched against the stage's id when
     * relating and unrelating.
     */
    private static final String STAGE_ID_FIELD = "id";
    private ProductResourceConfigurationStore productResourceConfigurationStore;
    private RelationshipManager relationshipManager;
    private MetadataGraphManager metadataGraphManager;

    public void setProductResourceConfigurationStore(ProductResourceConfigurationStore productResourceConfigurationStore) {
        this.productResourceConfigurationStore = productResourceConfigurationStore;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public void setMetadataGraphManager(MetadataGraphManager metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    /**
     * Registers head and tail variants of two traversals: impact analysis goes from a resource out
     * along the edge to stages, and lineage goes from a stage back in along the edge to resources.
     */
    public void initialize() throws Exception {
        metadataGraphManager.registerHeadImpactAnalysisTransition(Transitions.label("platform_ProductResourceInstance").outgoing("dbResourceOption").label("platform_DataflowStage"), Inclusion.Include, new String[0]);
        metadataGraphManager.registerTailImpactAnalysisTransition(Transitions.label("platform_ProductResourceInstance").outgoing("dbResourceOption").label("platform_DataflowStage"), Inclusion.Include, new String[0]);
        metadataGraphManager.registerHeadLineageTransition(Transitions.label("platform_DataflowStage").incoming("dbResourceOption").label("platform_ProductResourceInstance"), Inclusion.Include, new String[0]);
        metadataGraphManager.registerTailLineageTransition(Transitions.label("platform_DataflowStage").incoming("dbResourceOption").label("platform_ProductResourceInstance"), Inclusion.Include, new String[0]);
    }

    @Override
    public void persist(DataflowStageInfo info) {
        // Unlinking first turns persist into a full replace, so links for options cleared or
        // changed since the last save disappear. This happens even when no option is set.
        unlinkFromStage(info);

        // Cheap guard: if no option value at all is non-empty, no lookup can produce a link, so
        // the interface scan is skipped.
        if ( hasOptionsSpecified(info) )
        {
            List<Option> dbResourceOptions = getDbResourceOptions(info.getStageInterface());
            dbResourceOptions.forEach(
                    (o) -> {
                        try {
                            // Reads the stage's value for this option by name; null means the
                            // stage did not set it.
                            String optionValue = (String)info.getOptions().get(o.getName());
                            if (optionValue != null && !optionValue.isEmpty()) {
                                linkToDbResource(info,o,optionValue);
                            }
                        } catch (ProductResourceConfigurationException e) {
                            // forEach lambdas cannot throw checked exceptions, so the failure is
                            // rethrown unchecked, and the options not yet visited are not
                            // processed.
                            throw new RuntimeException(e);
                        }
                    }
            );
        }
    }

    @Override
    public void remove(DataflowStageInfo info) {
        unlinkFromStage(info);
    }

    /**
     * A null stage interface yields an empty list, so no links are made; otherwise only options
     * flagged as database resources are kept.
     */
    private List<Option> getDbResourceOptions(StageInterface si) {
        if ( si == null )
        {
            return Collections.emptyList();
        }
        return si.getOptions().stream().filter(Option::isDbResource).collect(Collectors.toList());
    }


    private void linkToDbResource(DataflowStageInfo info, Option o, String optionValue) throws ProductResourceConfigurationException {

        ProductResourceInstance resource = productResourceConfigurationStore.get(o.getProduct(), o.getModule(), optionValue);
        // A value naming no stored resource is skipped silently, and the stage ends up with no
        // link for that option.
        if (resource != null) {
            // Creates an edge from the resource to the stage node whose id field equals the stage
            // id. The option name is stored as an edge property, recording which option produced
            // the link.
            relationshipManager.relate(resource, STAGE_TO_DB_RESOURCE_LABEL, "platform_DataflowStage", STAGE_ID_FIELD, info.getId(), RelationshipProperty.eq("option", o.getName()));
        }
    }

    private void unlinkFromStage(DataflowStageInfo entity) {
        // Drops every edge with this label on the stage node, whatever option created it.
        relationshipManager.unrelate("platform_DataflowStage", STAGE_ID_FIELD, entity.getId(), STAGE_TO_DB_RESOURCE_LABEL);
    }

    /**
     * Returns true at the first non-null, non-empty value: {a:"", b:"db1"} gives true at b, while
     * {a:null}, an empty map or a null map give false.
     */
    private boolean hasOptionsSpecified(DataflowStageInfo dataflowStageInfo) {
        boolean optionsSepcified=false;
        if (dataflowStageInfo.getOptions() != null && !dataflowStageInfo.getOptions().isEmpty()   ) {

            for (String key : dataflowStageInfo.getOptions().keySet()) { //stop at the first non empty option
                String value = (String) dataflowStageInfo.getOptions().get(key);
                if (value != null && !value.isEmpty()){
                    optionsSepcified=true;
                    break;
                }
            }

        }
        return optionsSepcified;
    }


}
