/*
 * Flags dataflow inputs whose output port has no channel and dataflow outputs whose input port has
 * no channel, with one error per unconnected item. An item whose port is null is not checked. Both
 * checks are skipped for a dataflow that isEmptyProcessList recognises by name prefix and empty
 * stage set.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

public class UnconnectedDataflowInterfaceRule implements ValidationRule{
	/**
	 * Name prefix that isEmptyProcessList tests against the dataflow name.
	 */
	private static final String processListId = "ProcessList";
	
	public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);
        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
        
        List<DataflowInputDefinition> inputs = dataflow.getInputs();
        for(DataflowInputDefinition input : inputs){
        	// isEmptyProcessList is re-evaluated for every item, but it depends only on the
        	// dataflow, so it gives the same answer each time.
        	if( input.getOutputPort() != null &&
        		input.getOutputPort().getChannel() == null &&
        		!isEmptyProcessList(dataflow)){
        		// Uses the overload that carries the dataflow label, so the error can be tied to
        		// this dataflow.
        		results.addError(ValidationErrorType.Dataflow, input.getLabel(), dataflow.getDataflowLabel(), "Dataflow Input (" + input.getLabel() + ") is unconnected", "pb.validations.flowdesignervalidations.dataflow.unconnecteddataflowinterfacerule.dataflowInputNotConnected",ValidationUtil.createMap(input.getLabel()));
        	}
        }
        
        List<DataflowOutputDefinition> outputs = dataflow.getOutputs();
        for(DataflowOutputDefinition output : outputs){
        	// Mirrors the input check, looking at the output's input port instead.
        	if(output.getInputPort() != null &&
        		output.getInputPort().getChannel() == null &&
        		!isEmptyProcessList(dataflow)) {
        		results.addError(ValidationErrorType.Dataflow, output.getLabel(), dataflow.getDataflowLabel(), "Dataflow Output (" + output.getLabel() + ") is unconnected", "pb.validations.flowdesignervalidations.dataflow.unconnecteddataflowinterfacerule.dataflowOutputNotConnected",ValidationUtil.createMap(output.getLabel()));
        	}
        }
        
		return results;
	}
	
	/**
	 * True only when the name is strictly longer than the prefix, starts with it, and there are no
	 * stages. "ProcessList" alone gives false because the lengths are equal; "ProcessList1" with
	 * no stages gives true; "ProcessList1" with one stage gives false.
	 */
	private boolean isEmptyProcessList(DataflowVersionDefinition dataflow){
		if(dataflow.getName() != null && dataflow.getName().length() > processListId.length() && dataflow.getName().startsWith(processListId) && (dataflow.getStages()==null || dataflow.getStages().isEmpty())){
			return true;
		}
		return false;
	}

}
