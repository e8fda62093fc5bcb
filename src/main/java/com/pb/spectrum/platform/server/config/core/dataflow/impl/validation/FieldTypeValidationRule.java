/*
 * Checks every field in the schemas of a dataflow's inputs and outputs. A field with no type is
 * reported, and so is a concrete type whose name has no configuration in the
 * TypeConfigurationManager. Each field goes through validateField with a location word, "input" or
 * "output", which appears in both the message and the localization map.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;

import java.text.MessageFormat;
import java.util.List;

/**
 * This class is used to ensure that each field of the dataflow inputs and outputs is assigned a known type.
 */
public class FieldTypeValidationRule implements ValidationRule {

	/**
	 * The arguments are the field name, then the location word.
	 */
	private static final MessageFormat NULL_FIELD_TYPE_MESSAGE_FORMAT = new MessageFormat(
			"Field {0} has a null field type in {1}. Field type cannot be null.");
	/**
	 * The arguments are the field name, the location word and the type name. For example, a field
	 * Amount in an output whose concrete type is named foo gives "Field Amount declared in output
	 * has an unknown type: foo".
	 */
	private static final MessageFormat INVALID_FIELD_TYPE_MESSAGE_FORMAT = new MessageFormat(
			"Field {0} declared in {1} has an unknown type: {2}");

	/**
	 * Answers whether a type name is known; a null configuration means unknown.
	 */
	private TypeConfigurationManager typeConfigManager;
	
	public FieldTypeValidationRule(TypeConfigurationManager configManager) {
		typeConfigManager = configManager;
	}

	@Override
	public ValidationResults validate(Object obj) {
		assert obj instanceof DataflowVersionDefinition;

		ValidationResults results = new ValidationResults();
		DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

		List<DataflowInputDefinition> inputs = dataflow.getInputs();
		for (DataflowInputDefinition input : inputs) {
			SchemaDefinition schema = input.getSchema();
			for (FieldDefinition field : schema.getFields()) {
				validateField(field, "input", results);
			}
		}

		List<DataflowOutputDefinition> outputs = dataflow.getOutputs();
		for (DataflowOutputDefinition output : outputs) {
			SchemaDefinition schema = output.getSchema();
			for (FieldDefinition field : schema.getFields()) {
				validateField(field, "output", results);
			}
		}

		return results;
	}

	/**
	 * A null type yields only the null-type error, because null fails the instanceof test below.
	 * Types that are not ConcreteFieldTypeDefinition are not checked against the configuration.
	 */
	private void validateField(FieldDefinition field, String location, ValidationResults results) {

		if (field.getType() == null) {
			results.addError(ValidationErrorType.Field,
					field.getName(),
					NULL_FIELD_TYPE_MESSAGE_FORMAT.format(new String[] { field.getName(), location }),
					"pb.validations.flowdesignervalidations.dataflow.fieldtypevalidationrule.fieldTypeNull",
						ValidationUtil.createMap(field.getName(), location));
		}

		FieldTypeDefinition fieldType = field.getType();
		if (fieldType instanceof ConcreteFieldTypeDefinition) {
			ConcreteFieldTypeDefinition concreteFieldType = (ConcreteFieldTypeDefinition) fieldType;
			// The lookup is by the concrete type's name, and any non-null configuration counts as
			// known.
			if (typeConfigManager.getTypeConfiguration(concreteFieldType.getName()) == null) {
				results.addError(ValidationErrorType.Field,
						field.getName(),
						INVALID_FIELD_TYPE_MESSAGE_FORMAT.format(new String[] {
								field.getName(),
								location,
								concreteFieldType.getName()
						}),
						"pb.validations.flowdesignervalidations.dataflow.fieldtypevalidationrule.fieldTypeUnknown",
						ValidationUtil.createMap(field.getName(), location, concreteFieldType.getName()));
			}
		}
	}
}
