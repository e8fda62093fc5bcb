// Stand-in for the host's registry of converter factories: the first registered factory that
// supports a type pair builds its converter.
package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TypeConverterFactoryManagerImpl implements TypeConverterFactoryManager {
    private final List<TypeConverterFactory> factories = new CopyOnWriteArrayList<>();

    @Override
    public void register(TypeConverterFactory typeConverterFactory) {
        factories.add(typeConverterFactory);
    }

    @Override
    public void unregister(TypeConverterFactory typeConverterFactory) {
        factories.remove(typeConverterFactory);
    }

    @Override
    public boolean canConvert(Class<?> from, Class<?> to) throws TypeConverterException {
        for (TypeConverterFactory factory : factories) {
            if (factory.canConvert(from, to)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TypeConverter create(Class<?> from, Class<?> to, FailedTransformationAction action, Locale locale,
        String defaultValue, Map<String, Serializable> options) throws TypeConverterException {
        for (TypeConverterFactory factory : factories) {
            if (factory.canConvert(from, to)) {
                return factory.create(from, to, action, locale, defaultValue, options);
            }
        }
        throw new TypeConverterException("Unable to find type converter from type [" + from + "] to [" + to + "]");
    }
}
