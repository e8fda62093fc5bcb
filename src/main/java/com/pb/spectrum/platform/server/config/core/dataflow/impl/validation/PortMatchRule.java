/*
 * Checks one dataflow stage definition against the port list of its stage type and returns any
 * mismatches as validation errors. validate looks the stage type up by name and picks the
 * interface: it is built from the child dataflow for embedded-flow and nested-iterator stages and
 * otherwise taken from the metadata. It then runs the input check and the output check, each only
 * when the metadata does not allow dynamic ports on that side. Inputs must match the interface in
 * count and by name at each position; outputs must contain every required port and match names by
 * position, except where the interface port is optional.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageInterfaceFactory;

import java.util.List;

/**
 * Checks that the ports defined on a dataflow stage match the ports of the stage's interface.
 */
public class PortMatchRule implements ValidationRule {
    /**
     * Source of stage metadata by stage name; it is set once in the constructor and read on every
     * validate call.
     */
    private StageDescriptorProvider stageDescriptorProvider;

    public PortMatchRule(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    public ValidationResults validate(Object obj) {
        // The assertion only runs when assertions are enabled; otherwise an argument of the wrong
        // type fails on the cast below with a ClassCastException.
        assert obj instanceof DataflowStageDefinition;

        ValidationResults results = new ValidationResults();
        DataflowStageDefinition dataflowStageDefinition = (DataflowStageDefinition) obj;
        StageMetadata descriptor = stageDescriptorProvider.getStage(dataflowStageDefinition.getStageName());

        if (descriptor != null) //An unknown stage is not reported by this rule.
        {
            StageInterface stageInterface = getStageInterface(descriptor, dataflowStageDefinition);

            // Stage types that allow dynamic input ports skip the input check entirely, so any
            // number or naming of input definitions passes.
            if (!descriptor.isAllowDynamicInputPorts()) {
                results.mergeResults(validateInputPorts(
                        dataflowStageDefinition.getLabel(),
                        dataflowStageDefinition.getDataflowLabel(),
                        stageInterface.getInputPorts(),
                        dataflowStageDefinition.getInputPorts()));
            }

            if (!descriptor.isAllowDynamicOutputPorts()) {
                results.mergeResults(validateOutputPorts(
                        dataflowStageDefinition.getLabel(),
                        dataflowStageDefinition.getDataflowLabel(),
                        stageInterface.getOutputPorts(),
                        dataflowStageDefinition.getOutputPorts()));
            }
        }


        return results;
    }


    /**
     * Returns the interface to compare ports against. Stages named embeddedflow or
     * nesteddataflowiterator get an interface made from their child dataflow version, so their
     * ports follow that child flow; all other stages use the interface stored in their metadata.
     */
    private StageInterface getStageInterface(StageMetadata metadata, DataflowStageDefinition dataflowStageDefinition) {
        boolean isEmbeddedFlow = metadata.getName().equals("embeddedflow");
        boolean isNestedFlowIterator = metadata.getName().equals("nesteddataflowiterator");

        if (isEmbeddedFlow || isNestedFlowIterator) {
            DataflowVersionDefinition dataflowVersionDefinition = dataflowStageDefinition.getChildDataflowVersionDefinition();

            // The interface of an embedded flow is built from its child dataflow
            StageInterface stageInterface = StageInterfaceFactory.make(dataflowVersionDefinition);

            // Only the iterator case sets the built interface's name to the stage name; the
            // embedded-flow interface keeps the name the factory gave it.
            if (isNestedFlowIterator) {
                stageInterface.setName("nesteddataflowiterator");
            }
            return stageInterface;
        } else {
            return metadata.getStageInterface();
        }
    }

    /**
     * Reports a single count error when the lists differ in length and skips the name check in
     * that case, since positions would not line up. With equal lengths, each definition is
     * compared with the interface port at the same index. For example, specs [A, B] and
     * definitions [A, C] give one mismatch error naming C and B, and [B, A] against [A, B] gives
     * two errors.
     */
    private ValidationResults validateInputPorts(String stageName, String dataflowLabel, List<Port> inputPortSpecs, List<DataflowInputPortDefinition> inputPortDefs) {
        ValidationResults results = new ValidationResults();

        if (inputPortSpecs.size() != inputPortDefs.size()) {
            results.addError(ValidationErrorType.Stage, stageName, dataflowLabel,
                    "[" + stageName + "] Number of input ports not correct.  Definition has " +
                            inputPortDefs.size() + " ports defined, but stage has " +
                            inputPortSpecs.size() + " ports",
                    "pb.validations.flowdesignervalidations.dataflow.portmatchrule.stageInputPortsIncorrect",
                    ValidationUtil.createMap(new String[]{stageName,
                            String.valueOf(inputPortDefs.size()),
                            String.valueOf(inputPortSpecs.size())}));
        } else {
            int index = 0;
            for (Port currentSpec : inputPortSpecs) {
                // index advances in step with the loop, pairing the n-th interface port with the
                // n-th definition; equal sizes are guaranteed by the branch above.
                DataflowInputPortDefinition currentDef = inputPortDefs.get(index++);
                if (!currentSpec.getName().equals(currentDef.getPortName())) {
                    results.addError(ValidationErrorType.Stage, stageName, dataflowLabel,
                            "[" + stageName + "] Input port name [" + currentDef.getPortName() + "] does not match stage port name [" + currentSpec.getName() + "].",
                            "pb.validations.flowdesignervalidations.dataflow.portmatchrule.stageInputPortNameMismatch",
                            ValidationUtil.createMap(new String[]{stageName,
                                    currentDef.getPortName(),
                                    currentSpec.getName()}));
                }
            }
        }
        return results;
    }

    /**
     * Runs two passes and returns the combined errors. The first pass checks by name, anywhere in
     * the definitions, that every non-optional interface port is present. The second pass compares
     * each definition with the interface port at the same position and flags a difference only
     * when that interface port is required. For example, with interface [out required, err
     * optional], definitions [out] pass, while [err] gives a missing-port error for out and a
     * mismatch error for err against out.
     */
    private ValidationResults validateOutputPorts(String stageName, String dataflowLabel, List<Port> outputPortSpecs, List<DataflowOutputPortDefinition> outputPortDefs) {
        ValidationResults results = new ValidationResults();

        //Check every port from the spec for required.  All required ports are in the definition, otherwise, there
        //will be an error.
        for (Port spec : outputPortSpecs) {
            if (!spec.isOptional()) {
                String specName = spec.getName();
                boolean found = false;
                // The search stops at the first definition whose name equals the required port's
                // name.
                for (int i = 0; i < outputPortDefs.size() && !found; ++i) {
                    found = outputPortDefs.get(i).getPortName().equals(specName);
                }

                if (!found) {
                    results.addError(ValidationErrorType.Stage, stageName, dataflowLabel,
                            "[" + stageName + "] Required output port [" + specName + "] is not defined.",
                            "pb.validations.flowdesignervalidations.dataflow.portmatchrule.stageOutputPortUndefined",
                            ValidationUtil.createMap(new String[]{stageName,
                                    specName}));
                }
            }
        }

        //Loop through the definitions.  A definition must have the same name as the spec port at the same
        //position, unless that spec port is optional.
        int index = 0;
        for (DataflowOutputPortDefinition portDef : outputPortDefs) {
            Port currentSpec = outputPortSpecs.get(index);
            // An optional interface port at this position accepts a definition of any name.
            if (!currentSpec.getName().equals(portDef.getPortName()) && !currentSpec.isOptional()) {
                results.addError(ValidationErrorType.Stage, stageName,
                        "[" + stageName + "] Output port name [" + portDef.getPortName() + "] does not match stage port name [" + currentSpec.getName() + "].",
                        "pb.validations.flowdesignervalidations.dataflow.portmatchrule.stageOutputPortStageNameMismatch",
                        ValidationUtil.createMap(new String[]{stageName,
                                portDef.getPortName(),
                                currentSpec.getName()}));
            }
            ++index;
        }

        return results;
    }
}
