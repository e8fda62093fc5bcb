/*
 * Reports a job-type dataflow that declares any dataflow inputs or outputs; dataflows of other
 * types pass unchecked.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Collections;

/**
 * This class is used to ensure that a job does not contain inputs or outputs.
 */
public class JobRule implements ValidationRule {

	@Override
	public ValidationResults validate(Object obj) {
		assert obj instanceof DataflowVersionDefinition;

		ValidationResults results = new ValidationResults();
		DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

		// Only DataflowType.Job is checked. Putting the constant first also tolerates a null type.
		if (DataflowType.Job == dataflow.getType()) {
			// Null and empty lists both pass. Inputs and outputs are checked independently, so a
			// job with both gets two errors.
			if ((dataflow.getInputs() != null) && (dataflow.getInputs().size() > 0)) {
				results.addError(ValidationErrorType.Dataflow,
						"",
						"A job is not allowed to have DataflowInputs",
						"pb.validations.flowdesignervalidations.dataflow.jobrule.jobDataflowInputsNotAllowed",
								Collections.<String,String>emptyMap());
			}

			if ((dataflow.getOutputs() != null) && (dataflow.getOutputs().size() > 0)) {
				results.addError(ValidationErrorType.Dataflow,
						"",
						"A job is not allowed to have DataflowOutputs",
						"pb.validations.flowdesignervalidations.dataflow.jobrule.jobDataflowOutputsNotAllowed",
								Collections.<String,String>emptyMap());
			}
		}

		return results;
	}

}
