/*
 * Reports a dataflow version with no stages, treating a null stage set the same as an empty one.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Collections;

/**
 * This class is used to ensure that a set of stages is not empty.
 */
public class NoStagesRule implements ValidationRule {

	@Override
	public ValidationResults validate(Object obj) {
		assert obj instanceof DataflowVersionDefinition;

		ValidationResults results = new ValidationResults();
		DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

		// The null test must come first so that size() is never called on null. The error carries
		// the dataflow label and no message parameters.
		if ((dataflow.getStages() == null) || (dataflow.getStages().size() == 0)) {
			results.addError(ValidationErrorType.Dataflow,
					"",
					dataflow.getDataflowLabel(),
					"No stages have been added",
					"pb.validations.flowdesignervalidations.dataflow.nostagesrule.noStages",
					Collections.<String,String>emptyMap());
		}

		return results;
	}

}
