package com.pb.spectrum.platform.server.config.core.deploy.stage;

import com.g1.cdq.util.xml.SchemaValidator;
import com.g1.dcg.stage.StageMetadataException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureBuilder;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposureSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Factory that converts the {@link DataflowStage} annotation of a stage class
 * into a {@link StageMetadata}. Any error located during processing that
 * renders the creation of the metadata invalid results in a thrown
 * {@link StageMetadataException}.
 */
public class StageMetadataFactory {
    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(StageMetadataFactory.class);

    /**
     * The path to the stage interface schema.
     */
    private static final String STAGE_INTERFACE_SCHEMA_PATH = "com/g1/dcg/stage/metadata/StageInterface-1.2.xsd";
    /**
     * Resolved against the stage class's loader during validation, the same as the stage interface
     * schema.
     */
    private static final String SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH = "com/g1/dcg/stage/metadata/ServiceExposureSettings-1.0.xsd";

    private String instanceName;
    private String productGroup;
    private DataSchema dataSchema;
    private CarMetadata carMetadata;
    private SchemaValidator schemaValidator;
    private String displayVersion;

    /**
     * Declares Exception only because creating the SchemaValidator may fail; every other argument
     * is simply stored. productGroup, dataSchema and displayVersion may be null, but carMetadata
     * must not be, because createStageRegistration reads its name.
     */
    public StageMetadataFactory(final String instanceName, final String productGroup,
            final DataSchema dataSchema, final CarMetadata carMetaData, final String displayVersion)
            throws Exception {
        this.instanceName = instanceName;
        this.productGroup = productGroup;
        this.dataSchema = dataSchema;
        this.carMetadata = carMetaData;
        this.schemaValidator = new SchemaValidator();
        this.displayVersion = displayVersion;
    }

    /**
     * @param stageClass The class to evaluate for DataflowStage metadata
     * @return valid metadata for the class.
     * @throws StageMetadataException When something goes wrong retrieving stage metadata
     */
    public StageMetadata createStageRegistration(Class<?> stageClass) throws StageMetadataException {

        // Save the current ClassLoader so it can be restored later.
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();

        // Every resource lookup below goes through the context class loader, so the swap has to
        // happen before any of them. The finally block restores the caller's loader even when an
        // error is thrown.
        try {

            // Set the context ClassLoader to the ClassLoader used to load the
            // current stage class. The context ClassLoader will only be used
            // if thread-sensitive resource retrieval is performed using a
            // ClassLoader (e.g. loading of the stage interface resource).
            Thread.currentThread().setContextClassLoader(stageClass.getClassLoader());

            // Check the class for the expected annotations.
            String stageClassName = stageClass.getName();
            // The annotation is read from the class itself. A missing annotation is reported as an
            // IllegalArgumentException, which the catch below wraps in a StageMetadataException.
            DataflowStage stageAnnotation = stageClass.getAnnotation(DataflowStage.class);

            // Make sure the class contains the appropriate annotations.
            if (stageAnnotation == null) {
                throw new IllegalArgumentException("Unable to load metadata from stage class with no " +
                        DataflowStage.class.getName() + " annotation");
            }

            // Create the stage metadata
            StageMetadata metadata = new StageMetadata();

            // The registered name can carry the instance suffix, for example "Geocode.US", while
            // the type name stays the bare annotation name, "Geocode".
            metadata.setName(getStageName(stageAnnotation.name()));
            metadata.setTypeName(stageAnnotation.name());
            // A null product group falls back to the fixed group "Other Services".
            metadata.setProductGroup(productGroup != null ? productGroup : "Other Services");
            metadata.setCarName(carMetadata.getName());
            metadata.setPaletteItem(stageAnnotation.isPalette());
            metadata.setService(stageAnnotation.isService());
            metadata.setPassthrough(stageAnnotation.isPassthrough());
            metadata.setLicenseModule(stageAnnotation.licenseModule());
            metadata.setAllowDynamicInputPorts(stageAnnotation.allowDynamicInputPorts());
            metadata.setAllowDynamicOutputPorts(stageAnnotation.allowDynamicOutputPorts());
            metadata.setReportable(stageAnnotation.isReportable());
            metadata.setRemotable(stageAnnotation.remotable());
            // An empty annotation version falls back to the display version passed to the
            // constructor. If that is also null, the Version constructor receives null.
            String stageVersion = (stageAnnotation.version().isEmpty())? displayVersion : stageAnnotation.version();
            metadata.setVersion(new Version(stageVersion));
            StageInterface stageInterface = unmarshallStageInterface(stageClassName, stageAnnotation.stageInterface());
            metadata.setStageInterface(stageInterface);
            // An exposure settings XML file takes precedence. The annotation's exposureSettings
            // are only consulted when no such resource is found, so the two are never merged.
            ServiceExposureSettings serviceExposureSettings = unmarshalExposureSettings(stageClassName, stageAnnotation.serviceExposureSettings());
            if(serviceExposureSettings != null) {
                metadata.setServiceExposures(serviceExposureSettings.getServiceExposures());
            } else {
                // Fall back to the ExposureSettings of the annotation
                Map<String, String> exposureSettings = new HashMap<String, String>();
                for (ExposureSetting exposureSetting : stageAnnotation.exposureSettings()) {
                    exposureSettings.put(exposureSetting.name(), exposureSetting.value());
                }
                // Boolean.valueOf accepts only "true", ignoring case; any other value, such as
                // "yes", leaves SOAP disabled.
                if (exposureSettings.get("SOAP.Enabled") != null && Boolean.valueOf(exposureSettings.get("SOAP.Enabled"))) {
                    metadata.addServiceExposure(ServiceExposureBuilder.createDefaultSOAP());
                }
                // REST is enabled only by the "REST.GET.Enabled" key, and it is independent of the
                // SOAP setting, so a stage can get both defaults, one or none.
                if (exposureSettings.get("REST.GET.Enabled") != null && Boolean.valueOf(exposureSettings.get("REST.GET.Enabled"))) {
                    metadata.addServiceExposure(ServiceExposureBuilder.createDefaultREST());
                }
            }
            // Get data schema
            String[] tablenames = stageAnnotation.tables();
            // A schema is only attached when the factory has a base data schema and the stage
            // names at least one table. The schema name is derived from the possibly suffixed
            // stage name, for example "Geocode.USSchema".
            if (dataSchema != null) {
                if (tablenames.length > 0) {
                    DataSchema schema = dataSchema.newInstance(Arrays.asList(tablenames));
                    schema.setName(metadata.getName() + "Schema");
                    metadata.setSchema(schema);
                }
            }

            // DEFAULT_CLASS is the annotation's marker for "no settings class", so the settings
            // class name stays unset in that case.
            Class settingsClass = stageAnnotation.settingsClass();
            if (settingsClass != DataflowStage.DEFAULT_CLASS.class) {
                metadata.setSettingsClassname(settingsClass.getName());
            }

            return metadata;

        } catch (Exception e) {
            // Every failure, including the missing-annotation check, is reported to callers as a
            // StageMetadataException.
            throw new StageMetadataException(e);
        } finally {

            // Restore the context ClassLoader.
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    /**
     * Returns the name of the stage with instance name, if available<br>
     * 
     * @param stageAnnotationName the stage name from the annotation
     * @return the stage name, followed by "." and the instance name if an instance name is set
     */
    public String getStageName(String stageAnnotationName) {
        // An empty annotation name is allowed only when an instance name exists; in that case the
        // result is the instance name alone, with no leading dot.
        if (((instanceName == null) || instanceName.isEmpty()) && (stageAnnotationName.isEmpty())) {
            throw new IllegalArgumentException(
                    "both instanceName and stageAnnotationName cannot be empty or null");
        }
        return ((instanceName == null) || instanceName.isEmpty()) ? stageAnnotationName
                : stageAnnotationName + (stageAnnotationName.isEmpty() ? "" : ".") + instanceName;
    }

    /**
     * Attempts to locate and unmarshal an optional StageInterface instance either
     * from the resource named in the annotation or from a XML resource with the same
     * name as the class. If no stage interface resource is found, an empty
     * instance is returned.
     *
     * @param stageClassName The name of the stage class being processed.
     * @param stageInterfaceMetadata The stage interface resource named in the annotation.
     * @return An unmarshalled stage interface instance.
     * @throws JAXBException in the event that a failure occurs during StageInterface
     * unmarshalling.
     */
    private StageInterface unmarshallStageInterface(final String stageClassName, final String stageInterfaceMetadata) throws JAXBException, SAXException, IOException, TransformerException {
        // A null or empty annotation value means the resource is looked up by convention, using
        // the class name with dots replaced by slashes plus ".xml", for example "a/b/MyStage.xml".
        InputStream inputStream;

        // Use the resource named in the annotation if available
        if (stageInterfaceMetadata == null || stageInterfaceMetadata.equals("")) {

            // Create a resource name based on the stage class name.
            String stageInterfaceResourceName = stageClassName.replace('.', '/');

            //Validate the stage interface and get the inputstream
            inputStream = validateAndGetInputStream(stageInterfaceResourceName + ".xml", STAGE_INTERFACE_SCHEMA_PATH);
        } else {

            //Validate the stage interface and get the inputstream
            inputStream = validateAndGetInputStream(stageInterfaceMetadata, STAGE_INTERFACE_SCHEMA_PATH);
        }

        // If a stage interface resource was found, unmarshal it.
        if (inputStream != null) {
            try (inputStream) {

                // Load the StageInterface class into the JAXB context.
                JAXBContext context = JAXBContext.newInstance(StageInterface.class);
                // A new JAXB context is built on every call; nothing is cached between stages.
                Unmarshaller unmarshaller = context.createUnmarshaller();
                JAXBElement<StageInterface> jaxbElement = unmarshaller.unmarshal(new StreamSource(inputStream), StageInterface.class);

                // Return the unmarshalled StageInterface instance.
                return jaxbElement.getValue();
            }
        } else {

            // Log an optional debug message indicating that a stage interface
            // was not found.
            if (log.isDebugEnabled()) {
                // A missing file is not an error; the stage gets an empty StageInterface instead.
                log.debug("Unable to find stage interface file for stage " + stageClassName
                        + ". Using empty instance.");
            }

            // Return an empty stage interface instance.
            return new StageInterface();
        }
    }

    /**
     * Mirrors unmarshallStageInterface, but the conventional name ends in "-exposure.xml" and null
     * is returned when no resource is found. That null is what triggers the annotation fallback in
     * createStageRegistration.
     */
    private ServiceExposureSettings unmarshalExposureSettings(final String stageClassName, final String serviceExposureSettings) throws JAXBException, SAXException, IOException, TransformerException {
        InputStream inputStream;

        // Use the resource named in the annotation if available
        if (serviceExposureSettings == null || serviceExposureSettings.equals("")) {

            // Create a resource name based on the stage class name.
            String serviceExposureSettingsResourceName = stageClassName.replace('.', '/');

            //Validate the exposure settings and get the inputstream
            inputStream = validateAndGetInputStream(serviceExposureSettingsResourceName + "-exposure.xml", SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        } else {

            //Validate the exposure settings and get the inputstream
            inputStream = validateAndGetInputStream(serviceExposureSettings, SERVICE_EXPOSURE_SETTINGS_SCHEMA_PATH);
        }

        // If an exposure settings resource was found, unmarshal it.
        if (inputStream != null) {
            try (inputStream) {

                // Load the ServiceExposureSettings class into the JAXB context.
                JAXBContext context = JAXBContext.newInstance(ServiceExposureSettings.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                JAXBElement<ServiceExposureSettings> jaxbElement = unmarshaller.unmarshal(new StreamSource(inputStream), ServiceExposureSettings.class);

                // Return the unmarshalled ServiceExposureSettings instance.
                return jaxbElement.getValue();
            }
        } else {

            // Log an optional debug message indicating that the exposure
            // settings were not found.
            if (log.isDebugEnabled()) {
                log.debug("Unable to find service exposure settings file for stage " + stageClassName
                        + ". Using the annotation's exposure settings.");
            }

            // No exposure settings resource found.
            return null;
        }
    }

    /**
     * Returns null when the resource does not exist. Validation failures propagate as exceptions,
     * so invalid XML never reaches the unmarshaller.
     */
    private InputStream validateAndGetInputStream(final String resourceName, final String schemaName) throws SAXException, IOException, TransformerException {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {

            // Do schema validation if we found the resource.
            if (inputStream != null && schemaValidator != null) {
                // Validation consumes this first stream, which is why the resource is opened a second
                // time below.
                schemaValidator.validate(inputStream, schemaName);
            }
        }

        // Return a fresh input stream, the first one was consumed by validation.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
    }
}
