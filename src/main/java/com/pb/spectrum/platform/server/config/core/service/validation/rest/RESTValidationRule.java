/*
 * Checks a dataflow's settings for exposure as a REST web service and gathers the problems it
 * finds into one ValidationResults, carrying on past most of them. validate builds stage metadata
 * from the dataflow, finds the REST exposure, and checks the service name, port counts, schema
 * names and output field names. It then passes each resource, by HTTP method, to the GET or POST
 * check. Those checks hand adapter-specific rules to validators looked up by adapter name. For
 * GET, they also resolve each input field's type to a Java class through the type configuration
 * manager.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.common.NameUtil;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTResource;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTServiceExposure;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposure;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RESTValidationRule implements ValidationRule<DataflowVersionDefinition> {

    private static final String SERVICE_NAME = "Service name";
    private static final String INPUT_FIELD_NAME = "Input field name";
    private static final String OUTPUT_FIELD_NAME = "Output field name";

    /**
     * Fully qualified class names that a GET input field's configured type must resolve to; the
     * set is filled once at class load and only read after that. Matching is by exact name string,
     * so a type configured as java.lang.Short, which is not listed, is rejected.
     */
    private static Set<String> SUPPORTED_GET_CLASSES = new HashSet<>();

    static {
        SUPPORTED_GET_CLASSES.add(Integer.class.getName());
        SUPPORTED_GET_CLASSES.add(Long.class.getName());
        SUPPORTED_GET_CLASSES.add(Float.class.getName());
        SUPPORTED_GET_CLASSES.add(Double.class.getName());
        SUPPORTED_GET_CLASSES.add(Boolean.class.getName());
        SUPPORTED_GET_CLASSES.add(String.class.getName());
        SUPPORTED_GET_CLASSES.add(DateTime.class.getName());
        SUPPORTED_GET_CLASSES.add(Date.class.getName());
        SUPPORTED_GET_CLASSES.add(BigDecimal.class.getName());
        SUPPORTED_GET_CLASSES.add(Time.class.getName());
    }

    /**
     * Both managers are set only through the setters below and start as null. validate uses them
     * when a resource names an adapter or a GET input field has a concrete type, so both must be
     * set before such a dataflow is checked.
     */
    private RESTAdapterConfigurationManager adapterConfigurationManager;
    private TypeConfigurationManager typeConfigurationManager;

    public void setAdapterConfigurationManager(RESTAdapterConfigurationManager adapterConfigurationManager) {
        this.adapterConfigurationManager = adapterConfigurationManager;
    }

    public void setTypeConfigurationManager(TypeConfigurationManager typeConfigurationManager) {
        this.typeConfigurationManager = typeConfigurationManager;
    }

    /**
     * Returns early in only three cases: no REST exposure, no input port, or no output port.
     * Otherwise every check runs and errors accumulate. Each error is of type Stage, is tied to
     * the stage name, and most also carry a resource key and parameter map.
     */
    @Override
    public ValidationResults validate(DataflowVersionDefinition obj) {
        ValidationResults results = new ValidationResults();

        StageMetadata stageMetadata = DataflowStageMetadataFactory.make(obj);

        // A null result means either there is no exposure list at all, or the list has no REST
        // entry. In the first case findServiceExposure has already recorded an error, so two
        // errors are reported.
        RESTServiceExposure serviceExposure = findServiceExposure(stageMetadata, results);
        if (serviceExposure == null) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Unable to find REST web service exposure settings for service",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.restSettingsNotFound", Collections.<String, Object>emptyMap());
            return results;
        }

        // This overload returns plain message strings, which are added without a resource key.
        List<String> errors = NameUtil.validateName(stageMetadata.getName(), SERVICE_NAME);
        for (String error : errors) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), error);
        }

        // More than one port is reported, but validation continues against the first. For example,
        // two input ports yield "Expecting 1 but found 2", and the schema checks below use port 0.
        // Zero ports stop validation here, because the get(0) below would otherwise fail.
        if (stageMetadata.getStageInterface().getInputPorts().size() != 1) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Invalid number of input ports. Expecting 1 but found " + stageMetadata.getStageInterface().getInputPorts().size(),
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.invalidInputPorts", ValidationUtil.createMap(String.valueOf(stageMetadata.getStageInterface().getInputPorts().size())));

            if (stageMetadata.getStageInterface().getInputPorts().size() == 0) {
                return results;
            }
        }

        Port inputPort = stageMetadata.getStageInterface().getInputPorts().get(0);
        Schema inSchema = inputPort.getSchema();
        // Null and empty names are rejected alike; the error is recorded and checking continues.
        if (inSchema.getName() == null || inSchema.getName().equals("")) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Schema name on input port cannot be empty",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.schemaNameEmptyOnInputPort", Collections.<String, Object>emptyMap());
        }

        // Same rule as for input ports: extra ports are reported, and only a count of zero ends
        // validation.
        if (stageMetadata.getStageInterface().getOutputPorts().size() != 1) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Invalid number of output ports. Expecting 1 but found " + stageMetadata.getStageInterface().getOutputPorts().size(),
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.invalidOutputPorts", ValidationUtil.createMap(String.valueOf(stageMetadata.getStageInterface().getOutputPorts().size())));

            if (stageMetadata.getStageInterface().getOutputPorts().size() == 0) {
                return results;
            }
        }

        Port outputPort = stageMetadata.getStageInterface().getOutputPorts().get(0);
        Schema outSchema = outputPort.getSchema();
        if (outSchema.getName() == null || outSchema.getName().equals("")) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Schema name on output port cannot be empty",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.schemaNameEmptyOnOutputPort", Collections.<String, Object>emptyMap());
        }

        // Output field names are checked once here, for every method. Input field names are
        // checked per resource inside the GET and POST checks, so a dataflow with two resources
        // reports a bad input name twice.
        for (Field field : outputPort.getSchema().getFields()) {
            results.mergeResults(NameUtil.validateName(field.getName(), OUTPUT_FIELD_NAME, ValidationErrorType.Stage, stageMetadata.getName()));
        }

        // Only null is rejected; an empty base path passes.
        if (serviceExposure.getBasePath() == null) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Base Path cannot be null",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.basePathNull", Collections.<String, Object>emptyMap());
        }

        for (RESTResource resource : serviceExposure.getResources()) {
            // The null check must come before the switch, because switching on a null enum throws
            // NullPointerException.
            if (resource.getHttpMethod() == null) {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "HTTP Method on REST resource cannot be null",
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpMethodNull", Collections.<String, Object>emptyMap());
                continue;
            }

            switch (resource.getHttpMethod()) {
                case GET:
                    validateGETResource(resource, stageMetadata, results);
                    break;
                case POST:
                    validatePOSTResource(resource, stageMetadata, results);
                    break;
                // Any method other than GET and POST is reported, with its enum name passed as the
                // parameter.
                default:
                    results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Unsupported HTTP method: " + resource.getHttpMethod(),
                            "pb.validations.flowdesignervalidations.rest.restvalidationrule.unSupportedHTTPMethod", ValidationUtil.createMap(resource.getHttpMethod().name()));
                    break;
            }
        }
        return results;
    }

    /**
     * Needs at least one input port, which validate ensures before calling. A GET resource must
     * have no input adapter, must name an output adapter whose validator is found, needs a
     * non-null qualifier path, and may only take input fields whose types map to listed classes.
     */
    private void validateGETResource(RESTResource resource, StageMetadata stageMetadata, ValidationResults results) {
        if (resource.getInputAdapter() != null && !resource.getInputAdapter().isEmpty()) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Input adapter for GET method should be null or empty: " + resource.getInputAdapter(),
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpGetInputMthodNotEmpty", ValidationUtil.createMap(resource.getInputAdapter()));
        }

        if (resource.getOutputAdapter() == null || resource.getOutputAdapter().isEmpty()){
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Output adapter for GET method must have valid output adapter",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpGetOutputAdapterInvalid", Collections.<String, Object>emptyMap());
        } else {
            // The adapter name is the lookup key. A found validator's errors are copied in as
            // plain messages, while an unknown name produces a not-found error carrying that name.
            OutputAdapterValidator outputAdapterValidator = adapterConfigurationManager.getOutputAdapterValidator(resource.getOutputAdapter());
            if (outputAdapterValidator != null) {
                com.g1.dcg.stage.ValidationResults adapterResults = outputAdapterValidator.validate(stageMetadata.getStageInterface());
                for (String error : adapterResults.getErrors()) {
                    results.addError(ValidationErrorType.Stage, stageMetadata.getName(), error);
                }
            } else {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Output adapter not found: " + resource.getOutputAdapter(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpOutputAdapterNotFound", ValidationUtil.createMap(resource.getOutputAdapter()));
            }

        }

        // Only null is rejected; an empty qualifier path passes.
        if (resource.getQualifierPath() == null) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Qualifier path cannot be null",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpQualifierNull", Collections.<String, Object>emptyMap());
        }

        StageInterface stageInterface = stageMetadata.getStageInterface();

        Port inPort = stageInterface.getInputPorts().get(0);
        Schema inSchema = inPort.getSchema();

        // Options and input fields share one limit of 255 combined. For example, 200 options plus
        // 55 fields give 255 and pass, while 200 plus 56 give 256 and are reported.
        if (stageInterface.getOptions().size() + inSchema.getFields().size() > 255) {
            results.addError(ValidationErrorType.Stage,stageMetadata.getName(), "Invalid number of options and fields. There cannot be more than 255 options and fields",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.optionsAndFieldsInvalid", Collections.<String, Object>emptyMap());
        }

        // Each field gets at most one type error. Null, non-concrete, unconfigured and unsupported
        // types are tested in that order, and an earlier failure skips the later tests. The name
        // check runs first, so a field can still report name errors next to its type error.
        for (Field field : inSchema.getFields()) {
            results.mergeResults(NameUtil.validateName(field.getName(), INPUT_FIELD_NAME, ValidationErrorType.Stage, stageMetadata.getName()));

            FieldType type = field.getType();
            if (type == null) {
                results.addError(ValidationErrorType.Stage,stageMetadata.getName(), "Field type cannot be null: " + field.getName(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.fieldTypeNull", ValidationUtil.createMap(field.getName()));
                continue;
            }

            if (!(type instanceof ConcreteFieldType)) {
                results.addError(ValidationErrorType.Stage,stageMetadata.getName(), "Invalid field type: " + type.getTypeName(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.fieldTypeInvalid", ValidationUtil.createMap(type.getTypeName()));
                continue;
            }

            // A concrete type is resolved by name to a configuration, and that configuration's
            // class name is compared with SUPPORTED_GET_CLASSES.
            TypeConfiguration typeConfiguration = typeConfigurationManager.getTypeConfiguration(type.getName());
            if (typeConfiguration == null) {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Unable to locate class of type: " + type.getName(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.classTypeNotFound", ValidationUtil.createMap(type.getName()));
                continue;
            }

            if (!SUPPORTED_GET_CLASSES.contains(typeConfiguration.getTypeClassname())) {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Unable to perform GET REST operation with fields that are not strings, date, times, big decimals or primitive. Found type: " + typeConfiguration.getName(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.invalidRestRequestParamTypes", ValidationUtil.createMap(typeConfiguration.getName()));
            }
        }
    }

    /**
     * A POST resource must name both an input and an output adapter, and each is resolved to a
     * validator by name and run against the stage interface. It also needs a non-null qualifier
     * path. Its input fields are checked only for valid names, with no limit on type or count.
     */
    private void validatePOSTResource(RESTResource resource, StageMetadata stageMetadata, ValidationResults results) {
        if (resource.getInputAdapter() == null || resource.getInputAdapter().isEmpty()){
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Output adapter for POST method must have valid output adapter",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.invalidPostAdapterForPostRequest", Collections.<String, Object>emptyMap());
        } else {
            InputAdapterValidator inputAdapterValidator = adapterConfigurationManager.getInputAdapterValidator(resource.getInputAdapter());
            if (inputAdapterValidator != null) {
                com.g1.dcg.stage.ValidationResults adapterResults = inputAdapterValidator.validate(stageMetadata.getStageInterface());
                for (String error : adapterResults.getErrors()) {
                    results.addError(ValidationErrorType.Stage, stageMetadata.getName(), error);
                }
            } else {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Input adapter not found: " + resource.getInputAdapter(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.inputAdapterNotFound", ValidationUtil.createMap(resource.getInputAdapter()));
            }
        }

        if (resource.getOutputAdapter() == null || resource.getOutputAdapter().isEmpty()){
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Output adapter for POST method must have valid output adapter",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.invalidPostAdapterForPostRequest", Collections.<String, Object>emptyMap());
        } else {

            OutputAdapterValidator outputAdapterValidator = adapterConfigurationManager.getOutputAdapterValidator(resource.getOutputAdapter());
            if (outputAdapterValidator != null) {
                com.g1.dcg.stage.ValidationResults adapterResults = outputAdapterValidator.validate(stageMetadata.getStageInterface());
                for (String error : adapterResults.getErrors()) {
                    results.addError(ValidationErrorType.Stage, stageMetadata.getName(), error);
                }
            } else {
                results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Output adapter not found: " + resource.getOutputAdapter(),
                        "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpOutputAdapterNotFound", ValidationUtil.createMap(resource.getOutputAdapter()));
            }
        }

        if (resource.getQualifierPath() == null) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Qualifier path cannot be null",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.httpQualifierNull", Collections.<String, Object>emptyMap());
        }

        StageInterface stageInterface = stageMetadata.getStageInterface();

        // The get(0) call relies on validate having returned earlier when the stage has no input
        // port.
        Port inputPort = stageInterface.getInputPorts().get(0);
        Schema inputSchema = inputPort.getSchema();

        for (Field field : inputSchema.getFields()) {
            results.mergeResults(NameUtil.validateName(field.getName(), INPUT_FIELD_NAME, ValidationErrorType.Stage, stageMetadata.getName()));
        }
    }

    /**
     * Returns the first REST exposure in list order, skipping exposures of other kinds and
     * ignoring any later REST ones. Only a null list is recorded as an error here. An empty list,
     * or one with no REST entry, returns null without an error and leaves reporting to the caller.
     */
    private RESTServiceExposure findServiceExposure(StageMetadata stageMetadata, ValidationResults results) {
        if (stageMetadata.getServiceExposures() == null) {
            results.addError(ValidationErrorType.Stage, stageMetadata.getName(), "Unable to find any web service exposure settings for service",
                    "pb.validations.flowdesignervalidations.rest.restvalidationrule.unableToFindWebservice", Collections.<String, Object>emptyMap());
            return null;
        }

        for (ServiceExposure exposure : stageMetadata.getServiceExposures()) {
            if (exposure instanceof RESTServiceExposure) {
                return (RESTServiceExposure) exposure;
            }
        }
        return null;
    }
}
