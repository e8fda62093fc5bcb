/*
 * Checks the type registry: types present at start, registering a type with a nested child type,
 * looking up class and name in both directions, and unregistering. The static type() helper builds
 * a TypeConfiguration from a name, a class name and child configurations. Shape and Square form a
 * small class hierarchy for the supertype lookup. New type names carry a random UUID suffix, so
 * each registration uses a name no earlier one used.
 */
package com.pb.spectrum.platform.server.config.core.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.types.TypePersistenceManager;

import java.awt.Point;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class TypeConfigurationManagerTest {
    private final TypeConfigurationManager types = ServerContext.bean("typeConfigurationManager", TypeConfigurationManager.class);

    static TypeConfiguration type(String name, String className, TypeConfiguration... children) {
        TypeConfiguration type = new TypeConfiguration();
        type.setName(name);
        type.setTypeClassname(className);
        type.setChildTypeConfigurations(List.of(children));
        return type;
    }

    static class Shape {
    }

    static class Square extends Shape {
    }

    @Test
    void typesFilesAreLoadedAtStartAndTypesRegisterWithTheirChildrenUntilUnregistered() throws Exception {
        // "integer" and the JSON input adapter validator are expected before this test registers
        // anything, so they must already be loaded when the server context starts.
        assertEquals(Integer.class, types.getTypeClass("integer"));
        assertNotNull(ServerContext.bean("adapterConfigurationManager", RESTAdapterConfigurationManager.class).getInputAdapterValidator("JSON"));

        String point = "Point-" + UUID.randomUUID();
        String child = "Shape-" + UUID.randomUUID();
        // Registering the parent also registers its child. The lookups that follow check name to
        // class, class to name, the persistence manager's field type, the configuration list, and
        // the same list read as the TypeConfigurations attribute of the JMX bean.
        types.register(type(point, Point.class.getName(), type(child, Shape.class.getName())));
        assertEquals(Point.class, types.getTypeClass(point));
        assertEquals(point, types.getTypeName(Point.class));
        assertEquals(Shape.class, types.getTypeClass(child));
        assertEquals(Point.class, ServerContext.bean("typePersistenceManager", TypePersistenceManager.class).getFieldType(point));
        assertTrue(types.getTypeConfigurations().stream().anyMatch(t -> t.getName().equals(child)));
        Collection<?> overJmx = (Collection<?>) ManagementFactory.getPlatformMBeanServer().getAttribute(
            new ObjectName("com.pb.spectrum.platform.configuration:manager=TypeConfigurationManager"), "TypeConfigurations");
        assertTrue(overJmx.stream().anyMatch(t -> ((TypeConfiguration) t).getName().equals(point)));

        // After unregistering, the configuration is gone, the class lookup throws, and the
        // persistence side no longer has a field type for it; unregistering null must not throw.
        types.unregister(point);
        assertNull(types.getTypeConfiguration(point));
        assertThrows(TypeConverterException.class, () -> types.getTypeClass(point));
        assertNull(ServerContext.bean("typePersistenceManager", TypePersistenceManager.class).getFieldType(point));
        types.unregister(null);
    }

    @Test
    void aClassWithoutItsOwnTypeIsNamedByARegisteredSupertype() throws Exception {
        String shape = "Shape-" + UUID.randomUUID();
        types.register(type(shape, Shape.class.getName()));
        // Square has no type of its own, so getTypeName answers with the name registered for its
        // superclass Shape.
        assertEquals(shape, types.getTypeName(Square.class));
        types.unregister(shape);
    }

    @Test
    void nullUnknownNamesAndMissingClassesAreRefused() {
        assertEquals("typeConfiguration cannot be null", assertThrows(IllegalArgumentException.class, () -> types.register(null)).getMessage());
        assertEquals("Unable to find type definition for type name: Nope", assertThrows(TypeConverterException.class, () -> types.getTypeClass("Nope")).getMessage());
        String missing = "Missing-" + UUID.randomUUID();
        // A class name that cannot be loaded is refused on register and leaves nothing behind: the
        // name stays unknown to getTypeClass.
        assertThrows(TypeConfigurationException.class, () -> types.register(type(missing, "no.such.Type")));
        assertThrows(TypeConverterException.class, () -> types.getTypeClass(missing));
    }
}
