/*
 * Checks that labels are unique across the dataflow's inputs, outputs and stages together, and
 * that none is blank. The three check methods share one set of seen labels, so an input and a
 * stage with the same label count as duplicates. Blank labels are recorded by item type rather
 * than by label. updateResults runs last and turns both sets into errors.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniqueLabelRule implements ValidationRule {

    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);
        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
        
        // When assertions are disabled, a null argument passes the cast and yields empty results.
        if ( dataflow != null ) {
        	Set<String> labels = new HashSet<String>();
            Set<String> duplicates = new HashSet<String>();
            Set<String> blankLabels = new HashSet<String>();
        	
        	// All three calls share the same sets, which is what makes uniqueness cross-kind; the
        	// order of the calls does not change the outcome.
        	checkInputs(labels, duplicates, dataflow.getInputs(),blankLabels);
        	
        	checkOutputs(labels, duplicates, dataflow.getOutputs(),blankLabels);
        	
        	checkStages(labels, duplicates, dataflow.getStages(), blankLabels);

            updateResults(duplicates, results, blankLabels);
        }
        return results;
    }

    /**
     * Each duplicate label gets one error however often it repeats: three items labelled "A" give
     * one error for "A".
     */
    private void updateResults(Set<String> duplicates, ValidationResults results, Set<String> blankLabels) {
        for (String duplicate : duplicates) {
            results.addError(ValidationErrorType.Stage,duplicate, "Labels must be unique.  One or more items has the label " + duplicate);
        }
        // One translatable message per stage type that has a blank label
        for (String blankLabel : blankLabels) {
            // One error per item type, not per item: two blank-labelled inputs give a single
            // "Stage label cannot be blank Input Stage".
            String error = "Stage label cannot be blank " + blankLabel;
            // The message parameter is a single space, so the translated text does not include the
            // type name that the plain message carries.
            results.addError(ValidationErrorType.Stage, blankLabel,blankLabel, error, "pb.validations.flowdesignervalidations.stage.stagesettingsvalidator.stageLabelBlank", ValidationUtil.createMap(" "));
        }
    }

    private void checkInputs(Set<String> labels, Set<String> duplicates, List<DataflowInputDefinition> inputs,Set<String> blankLabels) {
	    for (DataflowInputDefinition input : inputs) {
	    	// Every input is reported under this fixed type name.
	    	String inputName = "Input Stage";
	        checkLabel(input.getLabel(), labels, duplicates,inputName,blankLabels);
	    }
    }
    
    private void checkOutputs(Set<String> labels, Set<String> duplicates, List<DataflowOutputDefinition> outputs,Set<String> blankLabels) {
    	for (DataflowOutputDefinition output : outputs) {
    		String outputName = "Output Stage";
    		checkLabel(output.getLabel(), labels, duplicates,outputName,blankLabels);
    	}
    }

    private void checkStages(Set<String> labels, Set<String> duplicates, Set<DataflowStageDefinition> stages, Set<String> blankLabels) {
	    for (DataflowStageDefinition stage : stages) {
	        // Stages are grouped for blank reporting by their stage name, so blank labels on two
	        // stages of the same kind give one error.
	        checkLabel(stage.getLabel(), labels, duplicates,stage.getStageName(),blankLabels);
	    }
    }
    
    private void checkLabel(String label, Set<String> labels, Set<String> duplicates, String type,Set<String> blankLabels) {
    	// HashSet.add returns false when the label is already present. Null and blank labels take
    	// part too, so two items with "" are reported both as a duplicate "" and as blank.
    	if (!labels.add(label)) {
            duplicates.add(label);
        }
        // A whitespace-only label counts as blank, but duplicates compare the raw string, so " "
        // and "  " are not duplicates of each other.
        if(label == null || label.trim().equals("")){
            blankLabels.add(type);
        }
    }
}
