/*
 * Holds two persisted job options: maximum malformed records, which starts at 1, and maximum
 * preview records, which starts at 50. It also answers job queries through the dataflow and
 * exposure managers. start registers two ACL types. listExposedJobs narrows exposed dataflows to
 * Job-type ids, and each id is then filtered by the caller's READ permission. getJobStreams loads
 * a job's dataflow definition and walks its stages, recursing into child dataflows, and collects
 * the stream URLs it parses from each stage's settings XML. The three manager setters must be
 * called before start or any query.
 */
package com.pb.spectrum.platform.server.config.core.job.impl;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.Namespace;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocationUnmarshaller;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.w3c.dom.Element;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=JobConfigurationManager",
        description = "Job Configuration Manager")
@PersistentManager(persistName = "jobManager")
public class JobConfigurationManagerImpl implements JobConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(JobConfigurationManagerImpl.class);
    private static final String OBJECT_TYPE = "JobConfiguration";

    private static final String DATAFLOW_ACL_TYPE = "Platform.Dataflow";

    private static final int DEFAULT_MAX_MALFORMED_RECORDS = 1;
    private static final int DEFAULT_MAX_PREVIEW_RECORDS = 50;

    private static final int UNLIMITED_MALFORMED_RECORDS = -1;

    @PersistentAttribute
    private long maximumMalformedRecords = DEFAULT_MAX_MALFORMED_RECORDS;

    @PersistentAttribute
    private int maximumPreviewRecords = DEFAULT_MAX_PREVIEW_RECORDS;

    private DataflowConfigurationManager dataflowConfigurationManager;

    private ExposureConfigurationManager exposureConfigurationManager;

    private AclConfigurationManager aclConfigurationManager;

    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowConfigurationManager) {
        this.dataflowConfigurationManager = dataflowConfigurationManager;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager) {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    @SystemMethod
    public void start() {
        // The PreAuthorize expressions below spell out the JOB_CONFIG_ACL_TYPE value as a literal,
        // so changing the constant also means editing those annotations.
        aclConfigurationManager.registerType(JOB_CONFIG_ACL_TYPE, 2, true);
        aclConfigurationManager.registerType("Platform.Job", 32, true);
    }

    public long getMaximumMalformedRecords() {
        return maximumMalformedRecords;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Job Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update",
            exceptionConvertsToError = true, objectId = "Job Options", objectType = OBJECT_TYPE,
            tags = "Configuration")
    @CachedManagerInvalidate(cachedAttributeType = "Platform.JobConfigurationProvider.maxMalformedRecords")
    public void setMaximumMalformedRecords(long maximumMalformedRecords) throws InvalidMaximumMalformedRecordsException {
        // The lowest accepted value is -1. For example, -1 and 0 are stored, while -2 throws and
        // leaves the previous value in place.
        if (maximumMalformedRecords < UNLIMITED_MALFORMED_RECORDS) {
            throw new InvalidMaximumMalformedRecordsException(
                    "Invalid maximum malformed records value: " + maximumMalformedRecords);
        }
        this.maximumMalformedRecords = maximumMalformedRecords;
    }

    /**
     * The defaultValue string repeats DEFAULT_MAX_PREVIEW_RECORDS, and the two must be kept equal
     * by hand.
     */
    @ManagedAttribute(description = "Get the maximum number of records read during a preview",
            defaultValue = "50", persistPolicy = "OnUpdate")
    public int getMaximumPreviewRecords() {
        return maximumPreviewRecords;
    }

    @ManagedAttribute(description = "Set the maximum number of records read during a preview")
    @PreAuthorize("hasDefaultPermission('Platform.System Job Configuration', 'WRITE')")
    public void setMaximumPreviewRecords(int maximumPreviewRecords) {
        // Apart from the write permission check, there is no range check, so zero or a negative
        // count is stored as given.
        this.maximumPreviewRecords = maximumPreviewRecords;
    }

    @Override
    @PostFilter("hasPermission(filterObject, 'Platform.Dataflow', 'READ')")
    public List<String> listExposedJobs() throws DataflowConfigurationException {
        // After this list is returned, PostFilter keeps each id only if the caller has READ on it
        // as a Platform.Dataflow, so different callers can receive different lists. Exposure
        // failures are rethrown wrapped as DataflowConfigurationException.
        try {
            Collection<Version> dfList = this.exposureConfigurationManager.listExposedEntities(EntityType.Dataflow);
            // Each exposed Dataflow entity is cast to DataflowVersionDefinition, so a Version of
            // another class throws ClassCastException. Entities whose type is not Job are dropped,
            // and their entity ids are not returned.
            return dfList.stream()
                    .filter(v -> (((DataflowVersionDefinition) v).getType().equals(DataflowType.Job)))
                    .map(Version::getEntityId)
                    .collect(Collectors.toList());
        } catch (ExposureConfigurationException e) {
            throw new DataflowConfigurationException(e);
        }
    }

    @Override
    public List<StageStreamLocation> getJobStreams(String jobName) {
        DataflowVersionDefinition flow = null;
        try {
            flow = this.dataflowConfigurationManager.getDataflow(jobName);
        } catch (DataflowConfigurationException e) {
            logger.error("Error while retrieving the job dataflow definition.",e);
        }
        // If the lookup fails, the error is logged and flow stays null, which gives an empty list
        // instead of an exception. The empty Namespace means top-level labels get no prefix.
        return this.getDataflowStreams(new Namespace(), flow);
    }

    /**
     * Collects the stream locations of the flow's stages, recursing into child dataflows.
     */
    private List<StageStreamLocation> getDataflowStreams(Namespace namespace, DataflowVersionDefinition flow) {
        // Each recursion level builds its own list, and the caller appends the child's results to
        // its own.
        List<StageStreamLocation> streams = new ArrayList<>();
        if (flow != null) {
            for (DataflowStageDefinition stage : flow.getStages()) {
                try {
                    // Stages with null or empty settings, a null name, or the name "splitter"
                    // contribute no stream of their own. The child-flow step below still runs for
                    // them.
                    if (stage.getSettings() != null && !stage.getSettings().isEmpty() &&
                            stage.getStageName() != null && !stage.getStageName().equals("splitter")) {
                        // The settings string is parsed as an XML document, and its root is handed
                        // to the unmarshaller. A null URL means the stage names no stream and is
                        // skipped.
                        Element rootElement = XMLUtil.createDocument(stage.getSettings()).getDocumentElement();
                        StreamLocationUnmarshaller unmarshaller = new StreamLocationUnmarshaller(rootElement);
                        URL location = unmarshaller.getUrl();
                        if (location != null) {
                            // The label is prefixed with the namespace's string form, which is
                            // built up by appending child dataflow names at each recursion level.
                            streams.add(new StageStreamLocation(namespace + stage.getLabel(), location.toString()));
                        }
                    }

                    DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
                    if (childFlow != null) {
                        streams.addAll(getDataflowStreams(namespace.append(childFlow.getName()), childFlow));
                    }

                } catch(MalformedURLException e) {
                    logger.error("Stream location invalid on stage={}{}",namespace,stage.getLabel());
                } catch(Exception e) {
                    logger.error("Exception while parsing settings", e);
                }

            }
        }
        // Empty when flow is null or when no stage yields a URL.
        return streams;
    }
}
