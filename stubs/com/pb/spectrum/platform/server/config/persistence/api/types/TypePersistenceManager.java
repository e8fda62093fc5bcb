// Stand-in for the host's type store: the field types by name.
package com.pb.spectrum.platform.server.config.persistence.api.types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypePersistenceManager {
    private final Map<String, Class<?>> fieldTypes = new ConcurrentHashMap<>();

    public void registerFieldType(String name, Class<?> type) {
        fieldTypes.put(name, type);
    }

    public void unregisterFieldType(String name) {
        fieldTypes.remove(name);
    }

    public Class<?> getFieldType(String name) {
        return fieldTypes.get(name);
    }
}
