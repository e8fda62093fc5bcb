/*
 * Keeps the type registry in three maps: name to configuration, name to loaded class, and class
 * back to name, all guarded by the instance lock. initialize finds every spectrum-types-*.xml on
 * the classpath and hands each one to the TypeRegistrationHandler. register stores a configuration
 * and its children, loads the class and records the field type with the persistence manager, and
 * unregister removes one name. The lookups answer from the maps, and getTypeName falls back to a
 * registered supertype.
 */
package com.pb.spectrum.platform.server.config.core.type.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.config.api.type.TypeConfiguration;
import com.pb.spectrum.platform.server.config.api.type.TypeConfigurationException;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.config.core.type.TypeRegistrationHandler;
import com.pb.spectrum.platform.server.config.persistence.api.types.TypePersistenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Centralized Type Configuration Manager
 */
@ManagedResource(
    objectName = "com.pb.spectrum.platform.configuration:manager=TypeConfigurationManager",
    description = "Type Configuration Manager")
public class TypeConfigurationManagerImpl implements TypeConfigurationManager, Lifecycle {
    private static final Logger logger = LoggerFactory.getLogger(TypeConfigurationManagerImpl.class);

    private TypePersistenceManager typePersistenceManager;
    private ClassLoaderManager classLoaderManager;
    private TypeRegistrationHandler typeRegistrationHandler;

    private Map<String, TypeConfiguration> typeConfigurations = new HashMap<>();
    /**
     * typeNames is the reverse of typeClasses. If two names map to one class, the later register
     * call owns the reverse entry.
     */
    private Map<String, Class<?>> typeClasses = new HashMap<>();
    private Map<Class<?>, String> typeNames = new HashMap<>();

    /**
     * Set Type Persistence Manager
     *
     * @param typePersistenceManager
     */
    public void setTypePersistenceManager(TypePersistenceManager typePersistenceManager) {
        this.typePersistenceManager = typePersistenceManager;
    }

    /**
     * Set Class Loader manager
     *
     * @param classLoaderManager
     */
    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    /**
     * Set Type Registration Handler
     *
     * @param typeRegistrationHandler
     */
    public void setTypeRegistrationHandler(TypeRegistrationHandler typeRegistrationHandler) {
        this.typeRegistrationHandler = typeRegistrationHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(cl);
            // The classpath*: prefix gathers matches from every classpath root of this loader,
            // jars included. With no match the array is empty and only the start is logged.
            Resource[] resources = patternResolver.getResources("classpath*:spring/spectrum-types-*.xml");

            for (Resource resource : resources) {
                typeRegistrationHandler.registerResource(resource, cl);
            }

            logger.info("Started");
        } catch (IOException e) {
            // Only getResources throws IOException here, so such a failure comes before any
            // resource reaches the handler.
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * Deinitialize
     */
    @Override
    public void deinitialize() {
        // nothing to deallocate
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void register(TypeConfiguration typeConfiguration) throws TypeConfigurationException {
        if (typeConfiguration == null) {
            throw new IllegalArgumentException("typeConfiguration cannot be null");
        }
        try {
            String typeName = typeConfiguration.getName();
            // The configuration is stored first, and a duplicate name replaces the old entry. If
            // Class.forName later fails, this configuration and its children stay in
            // typeConfigurations with no class mapping.
            typeConfigurations.put(typeName, typeConfiguration);
            for (TypeConfiguration childConfiguration : typeConfiguration.getChildTypeConfigurations()) {
                // The recursive call re-enters this synchronized method on the same lock. Each
                // child is fully registered, class included, before the parent's class is loaded.
                register(childConfiguration);
            }

            // Passing false loads the class without running its static initializers. The class
            // loader manager's loader is used, not the one initialize uses.
            Class<?> typeClass = Class.forName(typeConfiguration.getTypeClassname(), false, classLoaderManager.getClassLoader());
            typeClasses.put(typeName, typeClass);
            typeNames.put(typeClass, typeName);
            typePersistenceManager.registerFieldType(typeName, typeClass);
        } catch (ClassNotFoundException e) {
            throw new TypeConfigurationException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unregister(String typeName) {
        if (typeName == null) {
            return;
        }

        // Only the named entry is removed, and child configurations registered with it stay. The
        // persistence manager is told to drop the name even when it was never registered.
        typeConfigurations.remove(typeName);
        if (!typeConfigurations.containsKey(typeName)) {
            typePersistenceManager.unregisterFieldType(typeName);
            Class<?> typeClass = typeClasses.get(typeName);
            if (null != typeClass) {
                typeClasses.remove(typeName);
                typeNames.remove(typeClass);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @ManagedAttribute(description = "Retrieve List of registered Type Configurations")
    public synchronized Collection<TypeConfiguration> getTypeConfigurations() {
        // A copy is returned so callers cannot change the registry; the read is synchronized
        // against register and unregister.
        return new ArrayList<>(typeConfigurations.values());
    }

    @Override
    public synchronized TypeConfiguration getTypeConfiguration(String name) {
        // Returns null when no configuration is registered under the name.
        return typeConfigurations.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Class getTypeClass(String typeName) throws TypeConverterException {
        // Assertions run only with -ea. Without it, a null name finds no class and ends in the
        // TypeConverterException below.
        assert typeName != null : "typeName cannot be null";
        Class typeClass = typeClasses.get(typeName);
        if (typeClass == null) {
            throw new TypeConverterException("Unable to find type definition for type name: " + typeName);
        }
        return typeClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String getTypeName(Class typeClass) {
        // Without -ea, a null class misses the exact lookup. isAssignableFrom(null) in the loop
        // then throws NullPointerException if any class is registered.
        assert typeClass != null : "typeClass cannot be null";
        String typeName = typeNames.get(typeClass);

        if (typeName == null) {
            // fall back to the first registered supertype of the class
            for (Map.Entry<Class<?>, String> entry : typeNames.entrySet()) {
                Class<?> type = entry.getKey();
                // HashMap iteration order decides which supertype wins when several match. For
                // example, with Number registered, getTypeName(Integer.class) misses the exact
                // entry, finds Number assignable and returns its name. With no match the method
                // returns null.
                if (type.isAssignableFrom(typeClass)) {
                    return entry.getValue();
                }
            }
        }

        return typeName;
    }
}
