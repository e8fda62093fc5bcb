/*
 * Checks how StageMetadataFactory builds StageMetadata from a class's DataflowStage annotation.
 * The factory is constructed with an instance name, a product group, a data schema, car metadata
 * and a fallback version. The nested classes are annotated inputs: one sets every option, one sets
 * only a name, and one enables only REST GET. A class without the annotation, and a stage name
 * that is empty on both sides, are expected to be refused.
 */
package com.pb.spectrum.platform.server.config.core.deploy.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.stage.StageMetadataException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.annotations.ExposureSetting;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTServiceExposure;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.SOAPServiceExposure;

import java.util.List;

import org.junit.jupiter.api.Test;

class StageMetadataFactoryTest {
    /**
     * SOAP is enabled and REST GET is disabled here, so exactly one exposure, a SOAP one, is
     * expected. The settings class points at the test class only so that its name can be compared.
     */
    @DataflowStage(name = "Geocode", isService = true, version = "2.0", tables = {"Orders"}, settingsClass = StageMetadataFactoryTest.class,
        exposureSettings = {@ExposureSetting(name = "SOAP.Enabled", value = "true"), @ExposureSetting(name = "REST.GET.Enabled", value = "false")})
    static class Geocode {
    }

    /**
     * Carries only a name, so the version, exposures and settings class must come from the
     * factory's defaults.
     */
    @DataflowStage(name = "Plain")
    static class Plain {
    }

    @Test
    void theAnnotationGivesNameGroupVersionExposuresSchemaAndSettings() throws Exception {
        // Built with instance name "east", no product group, and a schema that lists Orders and
        // Customers.
        StageMetadata stage = new StageMetadataFactory("east", null, new DataSchema(List.of("Orders", "Customers")), new CarMetadata("Car", null), "9.9")
            .createStageRegistration(Geocode.class);
        // The stage name joins the annotation name and the instance name with a dot: "Geocode" +
        // "." + "east" gives "Geocode.east". The type name stays as the bare annotation name.
        assertEquals("Geocode.east", stage.getName());
        assertEquals("Geocode", stage.getTypeName());
        // With a null group given to this factory, "Other Services" is the group expected.
        assertEquals("Other Services", stage.getProductGroup());
        assertEquals("2.0", stage.getVersion().getVersion());
        assertEquals(1, stage.getServiceExposures().size());
        assertInstanceOf(SOAPServiceExposure.class, stage.getServiceExposures().get(0));
        // The schema name is the stage name plus "Schema". Its tables are narrowed to those the
        // annotation lists, so "Customers" is dropped.
        assertEquals("Geocode.eastSchema", stage.getSchema().getName());
        assertEquals(List.of("Orders"), stage.getSchema().getTables());
        assertEquals(StageMetadataFactoryTest.class.getName(), stage.getSettingsClassname());

        // With an empty instance name and no version in the annotation, the factory's "9.9" is
        // used. No exposure settings gives an empty list, and no settings class gives null.
        StageMetadata plain = new StageMetadataFactory("", "Group", null, new CarMetadata("Car", "Group"), "9.9").createStageRegistration(Plain.class);
        assertEquals("9.9", plain.getVersion().getVersion());
        assertEquals(List.of(), plain.getServiceExposures());
        assertNull(plain.getSettingsClassname());
        assertInstanceOf(RESTServiceExposure.class, new StageMetadataFactory("", "G", null, new CarMetadata("Car", "G"), "1")
            .createStageRegistration(CarRest.class).getServiceExposures().get(0));
    }

    @DataflowStage(name = "CarRest", exposureSettings = @ExposureSetting(name = "REST.GET.Enabled", value = "true"))
    static class CarRest {
    }

    @Test
    void aClassWithoutTheAnnotationOrANameIsRefused() throws Exception {
        StageMetadataFactory factory = new StageMetadataFactory("", "G", null, new CarMetadata("Car", "G"), "1");
        // The missing-annotation message arrives as the cause of the StageMetadataException, not
        // as its own message.
        StageMetadataException e = assertThrows(StageMetadataException.class, () -> factory.createStageRegistration(Object.class));
        assertEquals("Unable to load metadata from stage class with no " + DataflowStage.class.getName() + " annotation", e.getCause().getMessage());
        // This factory's instance name is empty, so passing an empty annotation name leaves no
        // part to build a name from.
        assertEquals("both instanceName and stageAnnotationName cannot be empty or null",
            assertThrows(IllegalArgumentException.class, () -> factory.getStageName("")).getMessage());
    }
}
