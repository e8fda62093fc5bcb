/*
 * Server-side contract for managing dataflows, extending the provider interface. It adds add,
 * update and delete by key, exposure, check-out, check-in and unlock locking, import and export as
 * strings, and queries for which dataflows depend on a stage or report template. It also covers
 * templates and a paged listing with a matching count. Lock state travels back to callers through
 * DataFlowDefinitionWithCheckedOutInfo from loadDataFlow.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.FlowListDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface DataflowConfigurationManager extends DataflowConfigurationProvider {

    DataflowVersionDefinition getDataflowVersion(String systemKey);
    
    boolean dataflowExists(String dataflowKey);

    /**
     * Both add and update declare ValidationException as well as the configuration exception, so
     * callers must handle a rejected definition separately from a storage failure.
     */
    void addDataflow(DataflowVersionDefinition dataflowDefinition) throws ValidationException, DataflowConfigurationException;

    void updateDataflow(DataflowVersionDefinition dataflowDefinition) throws ValidationException, DataflowConfigurationException;

    void deleteDataflow(String dataflowKey) throws DataflowConfigurationException;

    List<DataflowDescriptor> listDataflows() throws DataflowConfigurationException;
    List<DataflowDescriptor> listDataflowsFullDetails() throws DataflowConfigurationException;

    /**
     * Unlike unexpose, expose returns ValidationResults, so a caller can see validation outcomes
     * from the exposure attempt without an exception.
     */
    ValidationResults expose(String dataflowKey) throws DataflowConfigurationException;

    void unexpose(String dataflowKey) throws DataflowConfigurationException;

    /**
     * Works on a definition object rather than a key, so a dataflow can be inspected before it is
     * saved; requireAddInputs is passed through to the implementation.
     */
    InspectionInfo inspectDataflow(DataflowVersionDefinition dataflowDefinition, List<InspectionInputData> outputDataTypes, boolean requireAddInputs) throws ValidationException;

    /**
     * Load the DataflowVersionDefinition.
     */
    DataflowVersionDefinition loadCurrent(String key) throws DataflowConfigurationException;

    /**
     * Check out the dataflow
     */
    DataflowVersionDefinition checkOut(String key) throws DataflowConfigurationException;

    /**
     * CheckIn the dataflow
     */
    void checkIn(String key) throws DataflowConfigurationException;

    /**
     * Unlock the dataflow
     */
    void unlock(String key) throws DataflowConfigurationException;

    /**
     * Force checkin the dataflow
     */
    void forceCheckIn(String key) throws DataflowConfigurationException;
     
    // import export
    DataflowVersionDefinition importDataflow(String dataflowXmlStr, boolean force) throws DataflowConfigurationException, ValidationException;

    /**
     * Each export overload returns the exported document as a String, the same form that
     * importDataflow(String, boolean) accepts. One overload selects by version id, the others by
     * dataflow id, and one of those also takes a full flag.
     */
    String exportDataflowByVersionId(String versionId) throws DataflowConfigurationException;

    String exportDataflowByID(String dataflowId) throws DataflowConfigurationException;

    String exportDataflowByID(String dataflowId, boolean full) throws DataflowConfigurationException;
    // end - import/export

    ValidationResults validateDataflow(String key);

    /**
     * Answers a yes/no question for one stage name. getConnectedDataflowsByStage returns the
     * matching keys instead, and can widen the search to enclosing dataflows at any depth.
     */
    boolean isConnectedToDataflow(String stageName) throws DataflowConfigurationException;

    /**
     * includeSubflows also takes in the dataflows that use those dataflows, at any depth.
     */
    Set<String> getConnectedDataflowsByStage(String stageName, boolean includeSubflows) throws DataflowConfigurationException;

    Collection<DataflowDescriptor> listConnectedDataflowsByStage(String stageName) throws DataflowConfigurationException;

    Set<String> getConnectedDataflowsByReportTemplate(String reportTemplateId) throws DataflowConfigurationException;

    /**
     * Returns the descriptors of the dataflows it unpublished. The overload that follows adds
     * sendToTrash to choose how they are handled.
     */
    List<DataflowDescriptor> unpublishConnectedDataflows(String stageName) throws DataflowConfigurationException;

    List<DataflowDescriptor> unpublishConnectedDataflows(String stageName,boolean sendToTrash) throws DataflowConfigurationException;

    //Template related methods
    DataflowVersionDefinition getTemplate(String key) throws SpectrumException;
    /**
     * Returns every template in one collection, with no paging and no checked exception, unlike
     * getTemplate, which declares SpectrumException.
     */
    Collection<DataflowVersionDefinition> getAllTemplates();
    /**
     * Second import path that takes an already built ImportedDataflow instead of a string. It can
     * also fail with versioning or exposure exceptions, since an import may touch both.
     */
    void importDataflow(ImportedDataflow dataflow, boolean overwriteExisting) throws ValidationException, DataflowConfigurationException, VersionConfigurationException, ExposureConfigurationException;

    /**
     * The source and sink flags choose which kinds of stage names are returned from the dataflow
     * named by key.
     */
    List<String> getSourceSinkStageNames(String key, boolean source, boolean sink) throws DataflowConfigurationException;

    /**
     * Loads by name and version. The checkOut flag asks for the dataflow to be checked out as part
     * of the load, and the result reports the read-only and lock state.
     */
    DataFlowDefinitionWithCheckedOutInfo loadDataFlow(String dataFlowName, String version, boolean checkOut) throws DataflowConfigurationException;

    /**
     * Paged listing: pages of at most limit entries are numbered from 0, e.g. limit 10, page 2
     * gives the third page of ten.
     */
    List<FlowListDescriptor> listDataflows(int limit, int page, String search, String orderBy, boolean ascending);
    /**
     * Returns a long total that can be paired with the paged listDataflows: for example, 25
     * entries at limit 10 span pages 0, 1 and 2.
     */
    long countAll();
}
