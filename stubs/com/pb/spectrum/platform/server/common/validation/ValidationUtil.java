// Stand-in for the host's validation helpers.
package com.pb.spectrum.platform.server.common.validation;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ValidationUtil {
    private ValidationUtil() {
    }

    /** The message placeholders "0", "1", ... with the given values. */
    public static Map<String, String> createMap(String... values) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            map.put(String.valueOf(i), values[i]);
        }
        return map;
    }
}
