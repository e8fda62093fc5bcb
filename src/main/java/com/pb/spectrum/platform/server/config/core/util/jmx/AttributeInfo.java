package com.pb.spectrum.platform.server.config.core.util.jmx;

/**
 * Describes one attribute of an {@link AttributeSource}: its key, value type and description.
 */
public class AttributeInfo {
    private final String name;
    private final Class<?> type;
    private final String description;

    /**
     * The name is the attribute's key, and the type is the class of its value.
     */
    public AttributeInfo(String name, Class<?> type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
