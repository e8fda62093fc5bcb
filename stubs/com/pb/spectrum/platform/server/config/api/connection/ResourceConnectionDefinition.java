// Stand-in for the host's stored resource connection: id, name, type, read-only flag and options.
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceConnectionDefinition implements Serializable {
    /** One named option value. */
    public static class OptionValue implements Serializable {
        private final String name;
        private String value;

        public OptionValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    private String id;
    private String name;
    private final Boolean readOnly;
    private ResourceConnectionType resourceConnectionType;
    private List<OptionValue> options = new ArrayList<>();
    private ResourceConnectionSecurableType securableType;

    public ResourceConnectionDefinition(String id, String name, Boolean readOnly, ResourceConnectionType type, Map<String, String> options) {
        this.id = id;
        this.name = name;
        this.readOnly = readOnly;
        this.resourceConnectionType = type;
        options.forEach((key, value) -> this.options.add(new OptionValue(key, value)));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public ResourceConnectionType getResourceConnectionType() {
        return resourceConnectionType;
    }

    public void setResourceConnectionType(ResourceConnectionType resourceConnectionType) {
        this.resourceConnectionType = resourceConnectionType;
    }

    /** The factory class of the connection's type. */
    public String getType() {
        return resourceConnectionType.getType();
    }

    public List<OptionValue> getOptions() {
        return options;
    }

    public void setOptions(List<OptionValue> options) {
        this.options = options;
    }

    public ResourceConnectionSecurableType getSecurableType() {
        return securableType;
    }

    public void setSecurableType(ResourceConnectionSecurableType securableType) {
        this.securableType = securableType;
    }
}
