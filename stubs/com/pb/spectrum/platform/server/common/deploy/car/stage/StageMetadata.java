// Stand-in for the host's description of a deployed stage: name, interface, settings class and the
// module archive it comes from, its version, product group, flags, schema and web-service exposures,
// and for a stage made from an exposed dataflow, that dataflow.
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import com.g1.dcg.stage.metadata.StageInterface;
import com.g1.dcg.stage.metadata.ValueObject;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposure;

import java.util.ArrayList;
import java.util.List;

public class StageMetadata extends ValueObject {
    private String name;
    private StageInterface stageInterface;
    private boolean allowDynamicInputPorts;
    private boolean allowDynamicOutputPorts;
    private boolean paletteItem;
    private boolean service;
    private String carName;
    private String settingsClassname;
    private String dataflow;
    private String dataflowId;
    private Version version;
    private String productGroup;
    private List<ServiceExposure> serviceExposures = new ArrayList<>();
    private String typeName;
    private String licenseModule;
    private boolean passthrough;
    private boolean reportable;
    private boolean remotable;
    private DataSchema schema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public void setStageInterface(StageInterface stageInterface) {
        this.stageInterface = stageInterface;
    }

    public boolean isAllowDynamicInputPorts() {
        return allowDynamicInputPorts;
    }

    public boolean isAllowDynamicOutputPorts() {
        return allowDynamicOutputPorts;
    }

    public boolean isPaletteItem() {
        return paletteItem;
    }

    public void setPaletteItem(boolean paletteItem) {
        this.paletteItem = paletteItem;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public String getCarName() {
        return carName;
    }

    public String getSettingsClassname() {
        return settingsClassname;
    }

    public void setSettingsClassname(String settingsClassname) {
        this.settingsClassname = settingsClassname;
    }

    /** Name of the dataflow the stage is made from, or null. */
    public String getDataflow() {
        return dataflow;
    }

    public void setDataflow(String dataflow) {
        this.dataflow = dataflow;
    }

    /** Version id of the dataflow the stage is made from, or null. */
    public String getDataflowId() {
        return dataflowId;
    }

    public void setDataflowId(String dataflowId) {
        this.dataflowId = dataflowId;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    public void setServiceExposures(List<ServiceExposure> serviceExposures) {
        this.serviceExposures = serviceExposures;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public void addServiceExposure(ServiceExposure serviceExposure) {
        serviceExposures.add(serviceExposure);
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public void setAllowDynamicInputPorts(boolean allowDynamicInputPorts) {
        this.allowDynamicInputPorts = allowDynamicInputPorts;
    }

    public void setAllowDynamicOutputPorts(boolean allowDynamicOutputPorts) {
        this.allowDynamicOutputPorts = allowDynamicOutputPorts;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setLicenseModule(String licenseModule) {
        this.licenseModule = licenseModule;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public void setRemotable(boolean remotable) {
        this.remotable = remotable;
    }

    public DataSchema getSchema() {
        return schema;
    }

    public void setSchema(DataSchema schema) {
        this.schema = schema;
    }
}
