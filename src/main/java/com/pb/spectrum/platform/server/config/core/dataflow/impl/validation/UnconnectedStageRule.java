/*
 * Validates a single stage against its deployed metadata. It looks up the metadata by stage name,
 * flags every input port that has no channel, and flags unconnected output ports unless the
 * metadata marks the port optional or the stage reportable. When the metadata is missing, the
 * not-found error is delivered by throwing ValidationRuntimeException with the results, not by
 * returning them, because the port checks need the metadata.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationRuntimeException;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;

import java.util.List;

public class UnconnectedStageRule implements ValidationRule {
    /**
     * Source of stage metadata; it is also needed for the optional-port and reportable checks on
     * outputs.
     */
    private StageDescriptorProvider stageDescriptorProvider;

    public UnconnectedStageRule(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowStageDefinition);
        ValidationResults results = new ValidationResults();

        DataflowStageDefinition stage = (DataflowStageDefinition) obj;

        StageMetadata stageMetadata = stageDescriptorProvider.getStage(stage.getStageName());
        if (stageMetadata == null) {
            // The error names the label when it is non-null and non-empty, otherwise the stage
            // name.
            String name = stage.getLabel() != null && !stage.getLabel().isEmpty() ? stage.getLabel() : stage.getStageName();
            results.addError(ValidationErrorType.Stage,name, "","Unable to find stage: " + name, "pb.validations.flowdesignervalidations.dataflow.unconnectedstagerule.stageNotFound",ValidationUtil.createMap(name));
            // If we didn't find the stage, throw an exception right now because everything else
            // can't be checked.
            throw new ValidationRuntimeException(results);
        }       // Go through stages and validate all input ports are connected
        // Input ports have no exemption: each one without a channel gives its own error.
        List<?> inputPorts = stage.getInputPorts();
        for (Object portObj : inputPorts) {
            // The list is untyped, so every element must be a DataflowInputPortDefinition or the
            // cast fails.
            DataflowInputPortDefinition inputPort = (DataflowInputPortDefinition) portObj;
            if (inputPort.getChannel() == null) {
                results.addError(ValidationErrorType.Stage, stage.getLabel(), stage.getDataflowLabel(), "Input Port (" + inputPort.getPortName() + ") on stage (" + stage.getLabel() + ") is unconnected", "pb.validations.flowdesignervalidations.dataflow.unconnectedstagerule.inputPortNotConnected",ValidationUtil.createMap(inputPort.getPortName(), stage.getLabel()));
            }
        }

        // Go through stages and validate all output ports are connected, except optional ones or on reportable stages
        List<?> outputPorts = stage.getOutputPorts();
        for (Object portObj : outputPorts) {
            DataflowOutputPortDefinition outputPort = (DataflowOutputPortDefinition) portObj;
            if (outputPort.getChannel() == null) {
                // The port is looked up by name in the metadata's interface. A name the interface
                // does not know yields null and is not treated as optional.
                Port port = stageMetadata.getStageInterface().getOutputPort(outputPort.getPortName());
                // A reportable stage exempts all of its outputs. For example, a non-reportable
                // stage with unconnected optional port "A" and unconnected required port "B" gets
                // one error, for "B".
                if ((port != null && port.isOptional()) || stageMetadata.isReportable()) {
                    continue;
                }
                results.addError(ValidationErrorType.Stage, stage.getLabel(), stage.getDataflowLabel(), "Output Port (" + outputPort.getPortName() + ") on stage (" + stage.getLabel() + ") is unconnected", "pb.validations.flowdesignervalidations.dataflow.unconnectedstagerule.outputPortNotConnected",ValidationUtil.createMap(outputPort.getPortName(), stage.getLabel()));
            } 
        }

        return results;
    }
}
