// Stand-in for the host's global system options: the system-wide converter options (none set
// here), handed out as a fresh map the caller may change.
package com.pb.spectrum.platform.server.config.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GlobalSystemOptions {
    private final Map<String, Serializable> systemOptions = new HashMap<>();

    public Map<String, Serializable> getSystemOptions() {
        return new HashMap<>(systemOptions);
    }
}
