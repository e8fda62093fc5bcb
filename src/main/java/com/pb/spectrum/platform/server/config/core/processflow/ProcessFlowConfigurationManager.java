package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.api.versioning.VersionDescriptor;

import java.util.Collection;
import java.util.List;

public interface ProcessFlowConfigurationManager extends ProcessFlowConfigurationProvider {

    /**
     * Looks up a process flow by its ID. The next method does the lookup by display name.
     */
    ProcessFlowDescriptor getProcessFlowDescriptor( String processFlowId );

    ProcessFlowDescriptor getProcessFlowDescriptorByName( String processFlowName );

    ActivityMetadata getActivity(String name, String type);

    /**
     * Adds a new version definition. updateDefinition below can also fail validation.
     */
    void addDefinition(ProcessFlowVersionDefinition definition) throws ProcessFlowConfigurationException;

    void deleteDefinition(String processFlowVersionId) throws ProcessFlowConfigurationException;

    void updateDefinition(ProcessFlowVersionDefinition definition) throws ValidationException, ProcessFlowConfigurationException;

    List<ProcessFlowDescriptor> listConnectedProcessFlows(String processFlowId) throws ProcessFlowConfigurationException;
    List<ProcessFlowDescriptor> listAllDescriptors() throws ProcessFlowConfigurationException;
    /**
     * Unpublishes the process flows connected to the given one and returns their IDs. The next
     * method returns full descriptors.
     */
    List<String> unpublishConnectedProcessFlows(String processFlowId) throws ProcessFlowConfigurationException;
    List<ProcessFlowDescriptor> unpublishConnectedProcessFlowsReturnDescriptors(String processFlowId) throws ProcessFlowConfigurationException;

    String getProcessFlowOptions(String processFlowId) throws ProcessFlowConfigurationException;

    // Import/Export process flow methods
    String exportProcessFlowByVersionId(String processFlowVersionId) throws ProcessFlowConfigurationException;
    /**
     * With updateIfExists set, an existing flow of that name is backed up and replaced. The
     * single-argument overload leaves the choice to the implementation.
     */
    ProcessFlowVersionDefinition importProcessFlow(String processFlowXml, boolean updateIfExists) throws ProcessFlowConfigurationException;

    ProcessFlowVersionDefinition importProcessFlow(String processFlowXml) throws ProcessFlowConfigurationException;

    /**
     * Checking out returns the definition, which checkIn later releases. forceCheckIn is for
     * releasing a check-out that belongs to someone else.
     */
    ProcessFlowVersionDefinition checkOut(String processFlowId) throws ProcessFlowConfigurationException;

    void checkIn(String processFlowId) throws ProcessFlowConfigurationException;

    void forceCheckIn(String processFlowId) throws ProcessFlowConfigurationException;

    /**
     * Exposing returns validation results, not an exception, so a caller has to inspect them to
     * know whether it worked.
     */
    ValidationResults expose(String processFlowId) throws ProcessFlowConfigurationException;
    void unexpose(String processFlowId) throws ProcessFlowConfigurationException;

    boolean isProcessFlowExposed(String processFlowId) throws ProcessFlowConfigurationException;

    ValidationResults validateDefinition(ProcessFlowVersionDefinition processFlowVersionDefinition) throws ProcessFlowConfigurationException;

    /***
     * Return a full ActivityMetadata object for each registered activity.
     * @throws ProcessFlowConfigurationException
     */
    Collection<ActivityMetadata> getActivities() throws ProcessFlowConfigurationException;

    /***
     * This registers the Metadata for a particular Activity.  If overwrite is true, this will unregister any existing
     *  Activities with the same namespace/name as the passed in metadata.
     * @throws ProcessFlowConfigurationException
     */
    void register( ActivityMetadata metadata, boolean overwrite ) throws ProcessFlowConfigurationException;

    /***
     * Unregister the Metadata for a particular Activity.
     * @param forceUnpublish If True then any assets currently using this activity in their versions will be unpublished
     */
    void unregister( ActivityMetadata metadata, boolean forceUnpublish );

    /***
     * Check if a process flow id exists.
     *
     * @param processFlowId process flow id
     * @return true if the id exists, false otherwise
     */
    boolean processFlowExists (String processFlowId);

    /***
     * Generate a notification object based on the provided Notification definition.  This does not trigger a Process
     * Flow, it just creates a notification object that is intended to be immediately triggered.
     *
     * @throws NotificationConfigurationException
     */
    Notification previewNotification ( NotificationDefinition notificationDefinition ) throws NotificationConfigurationException;

    void addVersion ( Version version ) throws ProcessFlowConfigurationException;

    void removeVersion ( VersionDescriptor descriptor ) throws ProcessFlowConfigurationException;

    ProcessFlowVersionDefinition getDefinition ( String versionId ) throws ProcessFlowConfigurationException;

    /**
     * When shouldCheckOut is set, loading also tries to check the flow out. The result reports
     * whether it is locked or read-only, and by which user.
     */
    ProcessFlowDefinitionWithCheckedOutInfo loadDataFlow ( String dataFlowId, String dataFlowVersion, boolean shouldCheckOut ) throws  ProcessFlowConfigurationException;
}
