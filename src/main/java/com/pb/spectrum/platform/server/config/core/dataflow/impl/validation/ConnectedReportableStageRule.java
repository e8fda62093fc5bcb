/*
 * Requires each reportable stage to have its non-optional output ports connected, unless the stage
 * feeds a report. Reports are scanned first to build the set of stages named as report inputs.
 * Then each stage's metadata, looked up by stage name through the StageDescriptorProvider, decides
 * whether the stage is reportable and which of its output ports are optional.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used to ensure a reportable {@link DataflowStageDefinition} has a connection to another stage and/or a report.
 */
public class ConnectedReportableStageRule implements ValidationRule
{
	/**
	 * Filled with the stage label as its only argument.
	 */
	private static final MessageFormat NEEDS_CONNECTION_MESSAGE_FORMAT = new MessageFormat(
			"Reportable stage [{0}] should have a connection to another stage and/or a report.");
	
	private StageDescriptorProvider stageDescriptorProvider;

	public ConnectedReportableStageRule(StageDescriptorProvider stageDescriptorProvider)
	{
		this.stageDescriptorProvider = stageDescriptorProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValidationResults validate(Object obj)
	{
		assert (obj instanceof DataflowVersionDefinition);
		
		DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
		
		ValidationResults validationResults = new ValidationResults();
		// These are the stages listed as a report input. Being in this set exempts a reportable
		// stage from needing channels on its outputs.
		Set<DataflowStageDefinition> connectedStages = new HashSet<DataflowStageDefinition>();
		
		//make a pass through the reports to know which stages are reporting to start from
		for (DataflowReportDefinition report : dataflow.getReports())
		{
			for (DataflowReportInputDefinition reportInput : report.getReportInputs())
			{
				DataflowStageDefinition stage = reportInput.getDataflowStageDefinition();
				if (stage != null)
				{
					connectedStages.add(stage);
				}
			}
		}
		
		//now make a pass checking that every reportable stage is connected to either another stage or a report
		for(DataflowStageDefinition stage : dataflow.getStages())
		{
			StageMetadata stageDescriptor = stageDescriptorProvider.getStage(stage.getStageName());
			
			//only if reportable
			if (stageDescriptor.isReportable())
			{
				List<DataflowOutputPortDefinition> outputPorts = stage.getOutputPorts();
				// A reportable stage with no output ports produces no error here.
				for (DataflowOutputPortDefinition outputPort : outputPorts)
				{
					
					// Port optionality comes from the stage interface's port of the same name, not
					// from the dataflow definition.
					Port port = stageDescriptor.getStageInterface().getOutputPort(outputPort.getPortName());
					//only if output port is not optional
					if(outputPort.getChannel() == null && !connectedStages.contains(stage) && !port.isOptional())
					{
						// An error is added for each qualifying port. A reportable stage that
						// feeds no report and has two unconnected required outputs gets two
						// errors, and connecting one output does not excuse the other.
						validationResults.addError(ValidationErrorType.Stage,
														stage.getLabel(),	
														NEEDS_CONNECTION_MESSAGE_FORMAT.format(new Object[] { stage.getLabel() }),
														"pb.validations.flowdesignervalidations.dataflow.connectedreportablestagerule.noConnection",
														ValidationUtil.createMap(stage.getLabel()));
					}
				}
			}
		}
		
		return validationResults;
	}

}
