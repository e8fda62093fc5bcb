// Stand-in for the host's resource-connection descriptor: a connection type's name, factory, options,
// ACL type and whether it is internal (left out of listings).
package com.pb.spectrum.platform.server.config.api.connection;

import java.util.List;

public class ResourceConnectionDescriptor {
    private String connectionName;
    private String connectionFactoryClass;
    private List<PropertyMetadata> properties;
    private String securityType;
    private boolean internal;

    public ResourceConnectionDescriptor() {
    }

    /** The third argument, which callers pass as null, is not kept. */
    public ResourceConnectionDescriptor(String connectionName, String connectionFactoryClass, Object unused,
            List<PropertyMetadata> properties, String securityType, boolean internal) {
        this.connectionName = connectionName;
        this.connectionFactoryClass = connectionFactoryClass;
        this.properties = properties;
        this.securityType = securityType;
        this.internal = internal;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    public void setConnectionFactoryClass(String connectionFactoryClass) {
        this.connectionFactoryClass = connectionFactoryClass;
    }

    public void setProperties(List<PropertyMetadata> properties) {
        this.properties = properties;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public boolean getInternal() {
        return internal;
    }
}
