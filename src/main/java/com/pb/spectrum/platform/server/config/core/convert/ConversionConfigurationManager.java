package com.pb.spectrum.platform.server.config.core.convert;

import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Raw Class appears in convert's signature, so raw-type warnings are silenced for the whole
 * interface.
 */
@SuppressWarnings("rawtypes")
public interface ConversionConfigurationManager extends ConversionConfigurationProvider, TypeConverterFactoryManager {

    /**
     * ACL type name under which access to conversion configuration is checked; changing it
     * detaches existing permission entries.
     */
    public static final String CONVERSION_CONFIG_ACL_TYPE = "Platform.System Conversion Configuration";

    /**
     * Evaluates whether a conversion can be performed between the given types
     * @param fromTypeKey
     * @param toTypeKey
     * @throws com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException
     */
    boolean canConvert(String fromTypeKey, String toTypeKey)
                    throws ConversionConfigurationException;

    /**
     * Converts a value based on the conversion configuration
     * @param value
     * @param targetType
     * @throws com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException
     */
    Serializable convert(Serializable value, Class targetType, Locale locale, String pattern)
                    throws ConversionConfigurationException;

    /**
     * Returns the minimum number of BigDecimal fractions
     */
    int getBigDecimalMinimumFractions();

    /**
     * Sets the minimum number of BigDecimal fractions
     * @param bigDecimalMinimumFractions
     * @throws com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException
     */
    void setBigDecimalMinimumFractions(int bigDecimalMinimumFractions)
                    throws ConversionConfigurationException;

    /**
     * Returns the ConversionAction enum value of the default
     */
    String getDefaultAction();

    /**
     * Sets the ConversionAction enum value of the default.
     * @param value
     */
    void setDefaultAction(String value);

    /**
     * Returns the default String value
     */
    String getDefaultStringValue();

    /**
     * Sets the default String value
     * @param value
     */
    void setDefaultStringValue(String value);

    /**
     * Returns the default Integer value
     */
    String getDefaultIntegerValue();

    /**
     * Sets the default Integer value
     * @param value
     */
    void setDefaultIntegerValue(String value);

    /**
     * Returns the default Long Value
     */
    String getDefaultLongValue();

    /**
     * Sets the default Long value
     * @param value
     */
    void setDefaultLongValue(String value);

    /**
     * Returns the default Float value
     */
    String getDefaultFloatValue();

    /**
     * Sets the default Float value
     * @param value
     */
    void setDefaultFloatValue(String value);

    /**
     * Returns the default Double value
     */
    String getDefaultDoubleValue();

    /**
     * Sets the default Double value
     * @param value
     */
    void setDefaultDoubleValue(String value);

    /**
     * Returns the default BigDecimal value
     */
    String getDefaultBigDecimalValue();

    /**
     * Sets the default BigDecimal value
     * @param value
     */
    void setDefaultBigDecimalValue(String value);

    /**
     * Returns the default Boolean value
     */
    String getDefaultBooleanValue();

    /**
     * Sets the default Boolean value
     * @param value
     */
    void setDefaultBooleanValue(String value);

    /**
     * Returns the default DateTime value
     */
    String getDefaultDateTimeValue();

    /**
     * Sets the default DateTime value
     * @param value
     */
    void setDefaultDateTimeValue(String value);

    /**
     * Returns the default Date value
     */
    String getDefaultDateValue();

    /**
     * Sets the default Date value
     * @param value
     */
    void setDefaultDateValue(String value);

    /**
     * Returns the default Time value
     */
    String getDefaultTimeValue();

    /**
     * Sets the default Time value
     * @param value
     */
    void setDefaultTimeValue(String value);

    /**
     * Patterns and defaults below are kept as strings, so parsing happens in the implementation,
     * not here.
     */
    String getDateTimePattern();

    void setDateTimePattern(String dateTimePattern);

    String getDatePattern();

    void setDatePattern(String datePattern);

    String getTimePattern();

    void setTimePattern(String timePattern);

    String getDoubleNumberPattern();

    void setDoubleNumberPattern(String numberPattern);

    String getIntegerNumberPattern();

    void setIntegerNumberPattern(String numberPattern);

    /**
     * Locale is exposed both as a Locale object and as a string setting through getLocaleValue and
     * setLocaleValue.
     */
    Locale getLocale();

    void setLocale(Locale value);

    /**
     * Returns the locale setting
     * @return the locale setting
     */
    public String getLocaleValue();

    /**
     * Applies the given locale setting
     * @param localeValue the locale setting
     */
    public void setLocaleValue(String localeValue);

    /**
     * Returns all supported locales, along with their descriptions
     * @return all supported locales, along with their descriptions
     */
    public Collection<LocaleDescriptor> listLocaleDescriptors();

    /**
     * Null-action settings come in four groups: string, boolean, numeric and dates; each holds a
     * ConversionAction name as a string.
     */
    String getNullActionString();

    void setNullActionString(String value);

    String getNullActionBoolean();

    void setNullActionBoolean(String value);

    String getNullActionNumeric();

    void setNullActionNumeric(String value);

    String getNullActionDates();

    void setNullActionDates(String value);

    /**
     * Adds extra named options as key/value strings on top of the fixed settings above.
     */
    void registerOptions(Map<String,String> additionalOptions);
}
