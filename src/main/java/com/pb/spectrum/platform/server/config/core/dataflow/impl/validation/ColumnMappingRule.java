package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class contains a validation rule to check the column mappings.
 */
public class ColumnMappingRule implements ValidationRule {

	/**
	 * Only channels are scanned. Mappings that live anywhere other than a channel's field
	 * transformers are not checked.
	 */
	@Override
	public ValidationResults validate(Object obj) {
		assert obj instanceof DataflowVersionDefinition;

		ValidationResults results = new ValidationResults();
		DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

		// Get all the channels in the dataflow and iterate over them
		// looking for the field transformers
		Set<DataflowChannelDefinition> channels = dataflow.getChannels();
		for (DataflowChannelDefinition channel : channels) {
			for (FieldTransformerDefinition transformerDefinition : channel.getFieldTransformers()) {
				if (transformerDefinition instanceof ColumnMappingFieldTransformerDefinition) {
					// Validate its list of column mappings
					validateColumnMappings(
							((ColumnMappingFieldTransformerDefinition) transformerDefinition).getColumnMappingDefinitions(),
							results);
				}
			}
		}

		return results;
	}

	/**
	 * Validate a list of column mappings
	 * 
	 * @param columnMappings
	 *            The column mapping
	 * @param results
	 *            A ValidationResults to hold the errors
	 */
	private void validateColumnMappings(List<ColumnMappingDefinition> columnMappings, ValidationResults results) {
		// No column mappings, no errors
		if (columnMappings == null) {
			return;
		}

		// Original and new names are tracked separately, so the same name may appear once as an
		// original and once as a new name without error.
		Set<String> originalNames = new HashSet<String>();
		Set<String> newNames = new HashSet<String>();

		for (ColumnMappingDefinition columnMapping : columnMappings) {
			// Validate the original name in the mapping
			String originalName = columnMapping.getOriginalName();
			// Name comparison is exact and case-sensitive, since it relies on String equality in a
			// HashSet.
			if (originalName != null) {
				// Every repeat after the first adds its own error, so a name used three times
				// yields two errors.
				if (originalNames.contains(originalName)) {
					// Duplicate entry
					results.addError(ValidationErrorType.Column,
							originalName,
							"Duplicate original name in column mapping: " + originalName,
							"pb.validations.flowdesignervalidations.dataflow.columnmappingrule.duplicateOriginalName",
							ValidationUtil.createMap(originalName));
				} else {
					originalNames.add(originalName);
				}
			} else {
				// Null original name
				results.addError(ValidationErrorType.Column,
						"",
						"Original name in column mapping cannot be null",
						"pb.validations.flowdesignervalidations.dataflow.columnmappingrule.originalNameNull",
						Collections.<String, String> emptyMap());
			}

			// And the new name in the mapping
			String newName = columnMapping.getNewName();
			// The new name is checked even when the original name was null or a duplicate, so a
			// single mapping can add two errors.
			if (newName != null) {
				if (newNames.contains(newName)) {
					// Duplicate entry
					results.addError(ValidationErrorType.Column,
							newName,
							"Duplicate new name in column mapping: " + newName,
							"pb.validations.flowdesignervalidations.dataflow.columnmappingrule.duplicateNewName",
							ValidationUtil.createMap(newName));
				} else {
					newNames.add(newName);
				}
			} else {
				// Null new name
				results.addError(ValidationErrorType.Column,
						"",
						"New name in column mapping cannot be null",
						"pb.validations.flowdesignervalidations.dataflow.columnmappingrule.newNameNull",
						Collections.<String, String> emptyMap());
			}
		}
	}
}
