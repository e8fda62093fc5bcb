// Stand-in for the host's settings of a converting field transformer: the type names it converts from and to.
package com.pb.spectrum.platform.server.runtime.api.convert;

public class ConverterFieldTransformerSettings {
    private String fromType;
    private String toType;

    public String getFromType() {
        return fromType;
    }

    public String getToType() {
        return toType;
    }
}
