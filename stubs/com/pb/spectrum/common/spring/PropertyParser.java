// Stand-in for the common library's placeholder resolver: ${key} replaced from the given properties.
package com.pb.spectrum.common.spring;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public final class PropertyParser {
    private PropertyParser() {
    }

    public static String parseValue(String value, Properties properties) {
        return new PropertyPlaceholderHelper("${", "}").replacePlaceholders(value, properties);
    }
}
