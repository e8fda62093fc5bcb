/*
 * Tests service validation of dataflows: which exposure rules run, and which errors the SOAP rule
 * reports. soapFlow builds a service dataflow with one input port and one output port, each with a
 * one-field schema, and attaches a SOAP exposure. The boolean passed to validate picks between
 * running only the rules for the flow's own exposures (true) and running every rule (false), as
 * the first test shows. Each result carries the rule name and its validation results.
 */
package com.pb.spectrum.platform.server.config.core.service.validation;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.SOAPServiceExposure;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceValidationTest {
    /**
     * The manager is a shared bean from the server context.
     */
    private final ServiceConfigurationManager services = ServerContext.bean("serviceConfigurationManager", ServiceConfigurationManager.class);

    /**
     * The parameters let a test put empty schema names or reserved field names into the ports; the
     * output schema is always named "out".
     */
    private static DataflowVersionDefinition soapFlow(String inputSchema, String inputField, String outputField) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition(unique("Flow"), DataflowType.Service);
        Port in = new Port("Input", false);
        in.setSchema(new Schema(inputSchema, List.of(new Field(inputField))));
        Port out = new Port("Output", false);
        out.setSchema(new Schema("out", List.of(new Field(outputField))));
        flow.setStageInterface(new StageInterface(List.of(in), List.of(out)));
        flow.getServiceExposures().add(new SOAPServiceExposure());
        return flow;
    }

    @Test
    void aSoapExposedFlowIsCheckedByTheSoapRuleAndAnUnexposedOneByNone() {
        // With true, only the SOAP rule runs, because the flow has only a SOAP exposure, and the
        // ordinary names here pass it.
        List<ServiceValidationResults> results = services.validate(soapFlow("in", "Name", "Result"), true);
        assertEquals(1, results.size());
        assertEquals("SOAP", results.get(0).getName());
        assertTrue(results.get(0).getValidationResults().isSuccess());

        // A flow with no exposures gets an empty list when only exposed rules are asked for.
        assertEquals(List.of(), services.validate(new DataflowVersionDefinition(unique("Plain"), DataflowType.Service), true));
        // asked to validate regardless of exposure, every rule runs
        assertEquals(List.of("SOAP", "REST"), services.validate(soapFlow("in", "Name", "Result"), false).stream().map(ServiceValidationResults::getName).toList());
    }

    @Test
    void theSoapRuleRefusesTheReservedFieldNameEmptySchemaNamesAndBadNames() {
        // Packs in several faults: an empty input schema name, the reserved "user_fields" on both
        // ports, and an option name that starts with a digit.
        DataflowVersionDefinition flow = soapFlow("", "user_fields", "user_fields");
        flow.getStageInterface().getOptions().add(new Option("1st option"));
        // get(0) is the SOAP result, the only rule run for a SOAP-exposed flow with true.
        List<String> errors = services.validate(flow, true).get(0).getValidationResults().getErrors();

        assertTrue(errors.contains("Invalid use of reserved field name in input port Input: user_fields"), errors::toString);
        assertTrue(errors.contains("Invalid use of reserved field name in output port Output: user_fields"), errors::toString);
        assertTrue(errors.contains("Schema name on input port cannot be empty"), errors::toString);
        // The bad option name gives two separate messages that share this prefix.
        assertEquals(2, errors.stream().filter(e -> e.startsWith("Option name '1st option'")).count(), errors::toString);
        // The five errors are two reserved-field errors, one empty schema name and two option-name
        // errors, so nothing else is reported, including for the output schema "out".
        assertEquals(5, errors.size(), errors::toString);
    }
}
