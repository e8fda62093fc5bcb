// Stand-in for the host's field transformer on a channel: its kind and its settings text.
package com.pb.spectrum.platform.server.common.api.transformer;

import java.io.Serializable;

public class FieldTransformerDefinition implements Serializable {
    private final String name;
    private final String settings;

    public FieldTransformerDefinition(String name, String settings) {
        this.name = name;
        this.settings = settings;
    }

    public String getName() {
        return name;
    }

    public String getSettings() {
        return settings;
    }
}
