/*
 * Checks the names in a dataflow version exposed over SOAP. It builds stage metadata from the
 * definition and runs NameUtil.validateName over the service name, each option name, and each
 * field name on the input and output port. Every message is collected as a Stage error in one
 * ValidationResults, which is returned at the end. A side's port is checked only when that side
 * has exactly one port. The port's schema must have a name, and no field may use the reserved name
 * user_fields.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.soap;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.NameUtil;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory;

import java.util.List;

public class SOAPValidationRule implements ValidationRule <DataflowVersionDefinition> {
	/**
	 * A field with this name gets the reserved-name error and may also get validateName errors,
	 * since both checks run.
	 */
	private static final String RESERVED_FIELDNAME_USER_FIELDS = "user_fields"; 
	/**
	 * These labels are passed to validateName with the name being checked, one label for each kind
	 * of name.
	 */
	private static final String SERVICE_NAME = "Service name";
	private static final String OPTION_NAME = "Option name";
	private static final String INPUT_FIELD_NAME = "Input field name";
	private static final String OUTPUT_FIELD_NAME = "Output field name";

	@Override
	public ValidationResults validate(DataflowVersionDefinition obj) {
		StageMetadata stageMetadata = DataflowStageMetadataFactory.make(obj);
		ValidationResults results = new ValidationResults();
		// Errors about the service and its options are keyed by the stage name; port and field
		// errors below are keyed by the port name.
		List<String> errors = NameUtil.validateName(stageMetadata.getName(), SERVICE_NAME);
		for (String error : errors) {
			results.addError(ValidationErrorType.Stage,
					stageMetadata.getName(),
					error);
		}
		List<Option> options = stageMetadata.getStageInterface().getOptions();
		for (Option option : options) {
			String optionName = option.getName();
			errors = NameUtil.validateName(optionName, OPTION_NAME);
			for (String error : errors) {
				results.addError(ValidationErrorType.Stage,
						stageMetadata.getName(),
						error);
			}
		}
		StageInterface stageInterface = stageMetadata.getStageInterface();
		// Only the single-port case is checked: with zero or two input ports, no input schema or
		// field is validated.
		if(stageInterface.getInputPorts().size() == 1) {
			Port portSpecification = stageMetadata.getStageInterface().getInputPorts().get(0);
			Schema inputSchema = portSpecification.getSchema();
			// A null schema name and an empty one are both reported as missing.
			if (inputSchema.getName() == null || inputSchema.getName().equals("")) {
				results.addError(ValidationErrorType.Stage, portSpecification.getName(), "Schema name on input port cannot be empty");
			}
			List<Field> inputFields = inputSchema.getFields();
			for(Field inputField : inputFields) {
				String fieldName = inputField.getName();
				// The match is exact and case-sensitive, so "User_Fields" is not caught by this
				// check.
				if (fieldName.equals(RESERVED_FIELDNAME_USER_FIELDS)) {
					results.addError(ValidationErrorType.Stage, portSpecification.getName(), 
							"Invalid use of reserved field name in input port " + portSpecification.getName() + ": " + RESERVED_FIELDNAME_USER_FIELDS);
				}
				errors = NameUtil.validateName(fieldName, INPUT_FIELD_NAME);
				for(String error : errors) {
					results.addError(ValidationErrorType.Stage, portSpecification.getName(), error);
				}
			}
		}
		// Mirrors the input-port checks, using the output-side messages and the OUTPUT_FIELD_NAME
		// label.
		if(stageInterface.getOutputPorts().size() == 1) {
			Port portSpecification = stageMetadata.getStageInterface().getOutputPorts().get(0);
			Schema outputSchema = portSpecification.getSchema();
			if (outputSchema.getName() == null || outputSchema.getName().equals("")) {
				results.addError(ValidationErrorType.Stage, portSpecification.getName(), "Schema name on output port cannot be empty");
			}
			List<Field> outputFields = outputSchema.getFields();
			for(Field outputField : outputFields) {
				String fieldName = outputField.getName();
				if (fieldName.equals(RESERVED_FIELDNAME_USER_FIELDS)) {
					results.addError(ValidationErrorType.Stage, portSpecification.getName(), 
							"Invalid use of reserved field name in output port " + portSpecification.getName() + ": " + RESERVED_FIELDNAME_USER_FIELDS);
				}
				errors = NameUtil.validateName(fieldName, OUTPUT_FIELD_NAME);
				for(String error : errors) {
					results.addError(ValidationErrorType.Stage, portSpecification.getName(), error);
				}
			}
		}
		return results;
	}
}
