/*
 * Checks that a dataflow version of service type meets the extra constraints for publishing;
 * dataflows of any other type return with no errors. It requires exactly one input and one output
 * and rejects the reserved field name user_fields in their schemas. It walks the stages of the
 * flow, its child flows and any exposed dataflows referenced by stage name, reporting distributed
 * stages. Finally it merges in the service configuration manager's own validation of the flow. A
 * DataflowConfigurationException raised during these steps becomes a single service error, and the
 * errors found before it are kept.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Apply all rules required to dataflow deployment to be exposed as a service
 */
public class ServicePublishRule implements ValidationRule{
    /**
     * Field name reserved in service input and output schemas; it is matched exactly, case
     * included.
     */
    private static final String RESERVED_FIELDNAME_USER_FIELDS = "user_fields";
    /**
     * The choice pattern picks the wording from the count, and only counts other than one reach
     * it: 0 gives "no input" and 2 gives "2 inputs".
     */
    private static final MessageFormat INPUT_MESSAGE_FORMAT = new MessageFormat("Dataflow has {0,choice,0#no input| 1#one input| 1<{0,number,integer} inputs}. If published as a Service it must have one input.");
    private static final MessageFormat OUTPUT_MESSAGE_FORMAT = new MessageFormat("Dataflow has {0,choice,0#no output| 1#one output| 1<{0,number,integer} outputs}. If published as a Service it must have one output.");
    /**
     * Takes the stage label as {0}; the same wording is used whether the stage sits in the top
     * flow or in a nested one.
     */
    private static final MessageFormat DISTRIBUTED_STAGE_FORMAT = new MessageFormat("Dataflow or embedded dataflow has distributed stage with name {0}. Distributed stage not allowed if published as a Service.");
    private static final MessageFormat RESERVED_FIELDNAME_FORMAT = new MessageFormat("Invalid use of reserved field name in {0} port {1}: {2}");

    /**
     * Both collaborators come in through setters and are used only for service-type dataflows.
     */
    private ServiceConfigurationManager serviceConfigurationManager;
    private DataflowConfigurationProvider dataflowConfigurationProvider;

    public void setServiceConfigurationManager(ServiceConfigurationManager serviceConfigurationManager) {
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    public void setDataflowConfigurationProvider(DataflowConfigurationProvider provider) {
        dataflowConfigurationProvider = provider;
    }

    public ValidationResults validate(Object obj) {
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition)obj;
        try {
            if(dataflow.getType() == DataflowType.Service) {
                //Special rule for inputs and outputs.  If published as a service, should have one and only one input
                //and output.
                int numInputs = dataflow.getInputs().size();
                // The schema is checked for the reserved name only when there is exactly one
                // input; with any other count just the count error is added.
                if (numInputs == 1) {

                    // validate the reserved field name (user_fields) for input
                    DataflowInputDefinition input = dataflow.getInputs().get(0);
                    List<FieldDefinition> fields = input.getSchema().getFields();
                    for (FieldDefinition field : fields) {
                        if (field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
                            results.addError(ValidationErrorType.Stage, input.getLabel(), RESERVED_FIELDNAME_FORMAT.format(new String[] {"input", input.getLabel(),RESERVED_FIELDNAME_USER_FIELDS}),
                            		"pb.validations.flowdesignervalidations.dataflow.servicepublishrule.invalidFieldName",
                            		ValidationUtil.createMap(new String[] {"input", input.getLabel(),RESERVED_FIELDNAME_USER_FIELDS}));
                        }
                    }
                } else {
                    // The same count goes into the English text and, as a string, into the
                    // placeholder map for the localized message.
                    results.addError(ValidationErrorType.Dataflow, "",INPUT_MESSAGE_FORMAT.format(new Integer[] { numInputs }),
                    		"pb.validations.flowdesignervalidations.dataflow.servicepublishrule.dataflowInvalidInput",
                    		ValidationUtil.createMap(new String [] {String.valueOf(numInputs)}));
                }
                // The output check does not depend on the input result, so one pass can collect
                // both count errors.
                int numOutputs = dataflow.getOutputs().size();
                if (numOutputs == 1) {

                    // validate the reserved field name (user_fields) for output
                    DataflowOutputDefinition output = dataflow.getOutputs().get(0);
                    List<FieldDefinition> fields = output.getSchema().getFields();
                    for (FieldDefinition field : fields) {
                        if (field.getName().equals(RESERVED_FIELDNAME_USER_FIELDS)) {
                            results.addError(ValidationErrorType.Stage, output.getLabel(), RESERVED_FIELDNAME_FORMAT.format(new String[] {"output", output.getLabel(),RESERVED_FIELDNAME_USER_FIELDS}),
                            		"pb.validations.flowdesignervalidations.dataflow.servicepublishrule.invalidFieldName",
                            		ValidationUtil.createMap(new String[] {"output", output.getLabel(),RESERVED_FIELDNAME_USER_FIELDS}));
                        }
                    }
                } else {
                    results.addError(ValidationErrorType.Dataflow, "",OUTPUT_MESSAGE_FORMAT.format(new Integer[] { numOutputs }),
                    		"pb.validations.flowdesignervalidations.dataflow.servicepublishrule.dataflowInvalidOutput",
                    		ValidationUtil.createMap(new String[] {String.valueOf(numOutputs)}));
                }
                // parents holds the names of dataflows already descended into; the top flow's own
                // name goes in first, so a stage that refers to that name is not expanded.
                Set<String> parents = new HashSet<String>();
                parents.add(dataflow.getName());

                validateDistributed(parents, dataflow, results);

                // Runs even when the checks above found errors, and its errors are merged into the
                // same result.
                results.mergeResults(validateExposedService(dataflow));
            }
        } catch (DataflowConfigurationException e) {
            // Errors added before the exception stay in results, but the remaining checks,
            // including the service manager validation, are skipped.
            results.addError(ValidationErrorType.Service, "", "Error validating service: " + e.getMessage());
        }
        return results;
    }

    /**
     * Adds an error for each distributed stage and recurses depth-first into the stage's child
     * dataflow version. When the stage name refers to an exposed dataflow whose name is not yet in
     * parents, it also recurses into that dataflow, loaded from the provider. parents only grows
     * and is shared across the whole walk rather than tracking just the current path.
     */
    private void validateDistributed(Set<String> parents, DataflowVersionDefinition dataflow, ValidationResults results) throws DataflowConfigurationException {
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            if (stage.isDistributed()) {
                results.addError(ValidationErrorType.Stage, stage.getLabel(), DISTRIBUTED_STAGE_FORMAT.format(new String[]{stage.getLabel()}),
                		"pb.validations.flowdesignervalidations.dataflow.servicepublishrule.dataflowDistributedStageNotAllowed",
                		ValidationUtil.createMap(new String[]{stage.getLabel()}));
            }
            DataflowVersionDefinition childFlow = stage.getChildDataflowVersionDefinition();
            if (childFlow != null) {
                // Child flows are walked without being added to parents.
                validateDistributed(parents, childFlow, results);
            }
            if(dataflowConfigurationProvider.isDataFlowExposed(stage.getStageName()) && !parents.contains(stage.getStageName())){
                DataflowVersionDefinition subFlow = dataflowConfigurationProvider.getDataflow(stage.getStageName());
                parents.add(subFlow.getName());
                validateDistributed(parents, subFlow, results);
            }
        }
    }
    
    /**
     * Asks the service configuration manager to validate the flow and copies each reported error
     * into a fresh result. Each copy is labelled with the name of the service it belongs to, and
     * that name prefixes the text. Error strings and validation error entries are paired by
     * position through count, so within one result both lists must have the same length and order.
     */
    private ValidationResults validateExposedService(DataflowVersionDefinition dataflowVersionDefinition) {
        ValidationResults results = new ValidationResults();
        try {
            List<ServiceValidationResults> validateResultsList = serviceConfigurationManager.validate(dataflowVersionDefinition, true);
            for (ServiceValidationResults validationResults : validateResultsList) {
                String name = validationResults.getName();
                int count = 0;
                for (String error : validationResults.getValidationResults().getErrors()) {
                    results.addError(ValidationErrorType.Service, name, name + ": " + error,
                    		validationResults.getValidationResults().getValidationErrors().get(count).getKey(),
                    		validationResults.getValidationResults().getValidationErrors().get(count).getPlaceholderMap());
                    count++;
                }
            }
        } catch (ServiceRuntimeException e) {
            // A runtime failure of the service validation becomes one Exception-type error
            // labelled with the exception's class name, so validate still returns normally.
            results.addError(ValidationErrorType.Exception, e.getClass().getName(), "Exception while validating: " + e.getMessage());
        }
        return results;
    }
}
