// Stand-in for the stage SDK's converter factory: builds converters for the type pairs it supports.
package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public interface TypeConverterFactory {
    boolean canConvert(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException;

    TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action, Locale locale,
        String defaultValue, Map<String, Serializable> options) throws TypeConverterException;
}
