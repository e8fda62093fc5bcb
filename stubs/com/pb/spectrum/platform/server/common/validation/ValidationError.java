// Stand-in for the host's one validation error: its message, and the message key and its placeholders.
package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.Map;

public class ValidationError implements Serializable {
    private final String message;
    private final String key;
    private final Map<String, ?> placeholderMap;

    ValidationError(String message, String key, Map<String, ?> placeholderMap) {
        this.message = message;
        this.key = key;
        this.placeholderMap = placeholderMap;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public Map<String, ?> getPlaceholderMap() {
        return placeholderMap;
    }
}
