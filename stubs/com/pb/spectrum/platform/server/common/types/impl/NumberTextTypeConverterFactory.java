// Stand-in for the host's text/number converter factory: converts between String and the JDK
// number types with DecimalFormat, using the "type_converter.<type>.pattern" option and the locale;
// a value that does not convert gives the default value under UseDefaultValue, else fails.
package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NumberTextTypeConverterFactory implements TypeConverterFactory {
    private static final List<Class<?>> NUMBERS = List.of(Integer.class, Long.class, Float.class, Double.class, BigDecimal.class);

    @Override
    public boolean canConvert(Class<?> from, Class<?> to) {
        return from == String.class && NUMBERS.contains(to) || to == String.class && NUMBERS.contains(from);
    }

    @Override
    public TypeConverter create(Class<?> from, Class<?> to, FailedTransformationAction action, Locale locale,
        String defaultValue, Map<String, Serializable> options) throws TypeConverterException {
        Class<?> number = from == String.class ? to : from;
        String pattern = options == null ? null : (String) options.get("type_converter." + number.getSimpleName().toLowerCase() + ".pattern");
        DecimalFormat format = new DecimalFormat(pattern == null || pattern.isEmpty() ? "0.##########" : pattern,
            DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale));
        format.setParseBigDecimal(true);
        return value -> {
            try {
                return to == String.class ? format.format(value) : parse(format, (String) value, to);
            } catch (RuntimeException e) {
                if (action == FailedTransformationAction.UseDefaultValue && defaultValue != null) {
                    return parse(format, defaultValue, to);
                }
                throw new TypeConverterException("Unable to convert [" + value + "] to " + to.getSimpleName());
            }
        };
    }

    private static Serializable parse(DecimalFormat format, String text, Class<?> to) {
        ParsePosition position = new ParsePosition(0);
        BigDecimal number = (BigDecimal) format.parse(text.trim(), position);
        if (number == null || position.getIndex() != text.trim().length()) {
            throw new NumberFormatException(text);
        }
        return to == Integer.class ? (Serializable) number.intValueExact() : to == Long.class ? (Serializable) number.longValueExact()
            : to == Float.class ? (Serializable) number.floatValue() : to == Double.class ? (Serializable) number.doubleValue() : number;
    }
}
