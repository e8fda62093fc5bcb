// Stand-in for the host's failure to register a type.
package com.pb.spectrum.platform.server.config.api.type;

public class TypeConfigurationException extends Exception {
    public TypeConfigurationException(Throwable cause) {
        super(cause);
    }
}
