/*
 * Tests how the license key processor treats actions whose target module or feature is not in the
 * current license, and actions of unknown kinds. Each test builds an Action with the helper below
 * and runs it against the shared license. It then checks either the exception thrown or that the
 * license still lists no modules.
 */
package com.pb.spectrum.platform.server.config.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseKeyInstallException;
import com.pb.spectrum.platform.server.config.core.license.impl.key.Action;
import com.pb.spectrum.platform.server.config.core.license.impl.key.LicenseKeyProcessor;
import com.pb.spectrum.platform.server.config.core.license.impl.key.ModuleRef;
import com.pb.spectrum.platform.server.config.core.license.impl.key.RestrictionRef;

import org.junit.jupiter.api.Test;

/** The key actions' checks, on the licence the program created (it has no modules). */
class LicenseKeyProcessorTest {
    /**
     * Both beans come from the shared server context, so the processor and the manager work on the
     * same stored license.
     */
    private final LicenseKeyProcessor processor = ServerContext.bean("licenseKeyProcessor", LicenseKeyProcessor.class);
    private final LicenseConfigurationManager licenses = ServerContext.bean("licenseConfigurationManager", LicenseConfigurationManager.class);

    /**
     * Every action built here gets a "module" reference, even when the value is null. Callers add
     * further references, such as feature or mode, after it is built.
     */
    private static Action action(String type, String entityType, Object entity, String module) {
        Action action = new Action();
        action.setType(type);
        action.setEntityType(entityType);
        action.setEntity(entity);
        action.addReference("module", module);
        return action;
    }

    @Test
    void actionsOnAbsentParentsFailOrAreSkippedAndAddNothing() throws Exception {
        License license = licenses.getLicense();
        Feature feature = new Feature();
        feature.setName("Geocode");

        // The module check comes before the feature is touched, so the add fails. The readable
        // message sits on the wrapped cause, not on the outer LicenseKeyInstallException.
        LicenseKeyInstallException noModule = assertThrows(LicenseKeyInstallException.class,
                () -> processor.process(action("add", "feature", feature, "Nope"), license));
        assertEquals("Module 'Nope' does not exist in license. Add feature failed.", noModule.getCause().getMessage());

        // Removing a module reference, or a restriction under a module the license lacks, is
        // skipped without an exception. Only a missing name, below, makes a remove fail.
        processor.process(action("remove", "module_ref", new ModuleRef("Absent"), null), license);
        Action restriction = action("remove", "restriction_ref", new RestrictionRef("usage"), "Absent");
        restriction.addReference("feature", "Geocode");
        restriction.addReference("mode", "Batch");
        processor.process(restriction, license);

        // A ModuleRef with a null name is refused outright rather than skipped. As with the failed
        // add, the message is carried by the cause.
        LicenseKeyInstallException noName = assertThrows(LicenseKeyInstallException.class,
                () -> processor.process(action("remove", "module_ref", new ModuleRef(null), null), license));
        assertEquals("Module name was empty. Remove module failed.", noName.getCause().getMessage());

        // Both the License object passed in and a fresh read from the manager are checked, so no
        // failed or skipped action left a module behind in either.
        assertTrue(license.getModules().isEmpty());
        assertTrue(licenses.getLicense().getModules().isEmpty());
    }

    @Test
    void unknownEntityAndActionTypesAreRefused() throws Exception {
        License license = licenses.getLicense();
        // Here the action type "add" is valid but the entity type is not, and the message is on
        // the exception itself rather than on a cause. The next case reverses this: the entity
        // type is valid and the action type is unknown.
        assertEquals("Unknown entity type in license key action: widget", assertThrows(LicenseKeyInstallException.class,
                () -> processor.process(action("add", "widget", new ModuleRef("M"), null), license)).getMessage());
        assertEquals("Unknown type of license key action: grant", assertThrows(LicenseKeyInstallException.class,
                () -> processor.process(action("grant", "module_ref", new ModuleRef("M"), null), license)).getMessage());
    }
}
