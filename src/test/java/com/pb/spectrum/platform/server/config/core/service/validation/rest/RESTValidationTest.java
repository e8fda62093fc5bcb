/*
 * Tests the REST rule of service validation and the adapter registry it checks resources against.
 * restFlow builds a service dataflow with base path "/geo", an input field "Name" of the given
 * type, one output field and the given REST resources. Going by the error messages below, each
 * RESTResource takes an HTTP method, an input adapter, an output adapter and a qualifier path. The
 * first test checks the built-in adapters and a clean pass. The second packs several faults into
 * one flow and expects exactly one message for each.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTResource;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTResource.HttpMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTServiceExposure;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

import org.junit.jupiter.api.Test;

class RESTValidationTest {
    private final ServiceConfigurationManager services = ServerContext.bean("serviceConfigurationManager", ServiceConfigurationManager.class);
    /**
     * The bean named "adapterConfigurationManager" is fetched as the REST adapter manager.
     */
    private final RESTAdapterConfigurationManager adapters = ServerContext.bean("adapterConfigurationManager", RESTAdapterConfigurationManager.class);

    /**
     * fieldType is the type name of the single input field, so a test can try an unknown type
     * there.
     */
    private static DataflowVersionDefinition restFlow(String fieldType, RESTResource... resources) {
        DataflowVersionDefinition flow = new DataflowVersionDefinition(unique("Flow"), DataflowType.Service);
        Port in = new Port("Input", false);
        in.setSchema(new Schema("in", List.of(new Field("Name", new ConcreteFieldType(fieldType)))));
        Port out = new Port("Output", false);
        out.setSchema(new Schema("out", List.of(new Field("Result"))));
        flow.setStageInterface(new StageInterface(List.of(in), List.of(out)));
        RESTServiceExposure rest = new RESTServiceExposure();
        rest.setBasePath("/geo");
        rest.getResources().addAll(List.of(resources));
        flow.getServiceExposures().add(rest);
        return flow;
    }

    @Test
    void aRestExposedFlowIsCheckedByTheRestRuleWithTheBuiltInAdapters() {
        // "XML" resolves to the XML output validator, exactly two input adapter validators are
        // registered, and an unknown name such as "YAML" gives null rather than an error.
        assertInstanceOf(XMLOutputAdapterValidator.class, adapters.getOutputAdapterValidator("XML"));
        assertEquals(2, adapters.listInputAdapterValidators().size());
        assertNull(adapters.getInputAdapterValidator("YAML"));

        // A GET with no input adapter and a POST with XML in and out, both with non-null paths;
        // the error list serves as the failure message if the rule does not succeed.
        List<ServiceValidationResults> results = services.validate(restFlow("string",
            new RESTResource(HttpMethod.GET, null, "JSON", "results.json"), new RESTResource(HttpMethod.POST, "XML", "XML", "results.xml")), true);
        assertEquals(1, results.size());
        assertEquals("REST", results.get(0).getName());
        assertTrue(results.get(0).getValidationResults().isSuccess(), results.get(0).getValidationResults().getErrors()::toString);
    }

    @Test
    void getResourcesTakeNoInputAdapterAKnownOutputAdapterAndScalarFields() {
        // Faults: a GET with input adapter "XML", an unknown output adapter "CSV", a null
        // qualifier path, and a DELETE method. The bigdecimal input field adds no error, so that
        // type is accepted.
        List<String> errors = services.validate(restFlow("bigdecimal", new RESTResource(HttpMethod.GET, "XML", "CSV", null),
            new RESTResource(HttpMethod.DELETE, null, "JSON", "x")), true).get(0).getValidationResults().getErrors();
        assertTrue(errors.contains("Input adapter for GET method should be null or empty: XML"), errors::toString);
        assertTrue(errors.contains("Output adapter not found: CSV"), errors::toString);
        assertTrue(errors.contains("Qualifier path cannot be null"), errors::toString);
        assertTrue(errors.contains("Unsupported HTTP method: DELETE"), errors::toString);
        // Four errors means each fault is reported once, and the DELETE resource yields only the
        // method error.
        assertEquals(4, errors.size(), errors::toString);

        // An unknown field type yields only the class-lookup error, even though the resource
        // itself is valid.
        errors = services.validate(restFlow("nosuchtype", new RESTResource(HttpMethod.GET, null, "JSON", "r")), true).get(0).getValidationResults().getErrors();
        assertEquals(List.of("Unable to locate class of type: nosuchtype"), errors);
    }
}
