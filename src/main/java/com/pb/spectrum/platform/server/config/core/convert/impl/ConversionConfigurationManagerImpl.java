package com.pb.spectrum.platform.server.config.core.convert.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.NullValueTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryManager;
import com.pb.spectrum.platform.server.common.types.impl.PassthroughTypeConverter;
import com.pb.spectrum.platform.server.common.types.impl.TypeConverterFactoryManagerImpl;
import com.pb.spectrum.platform.server.config.api.GlobalSystemOptions;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.convert.LocaleDescriptor;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Holds the system-wide type conversion settings and builds type converters from them. Every
 * setter that changes a persisted field also pushes a full new ConversionConfiguration snapshot to
 * the runtime publisher.
 */
@PersistentManager(persistName = "conversionManager")
public class ConversionConfigurationManagerImpl implements ConversionConfigurationManager {

    // ##################################
    // dates parsing constants
    // ##################################

    private static final String OBJECT_TYPE = "Conversion";

    // Short style: 3/10/10 3:45:35 PM
    private static final String STYLE_SHORT_DATE_TIME = "SS";

    // Medium style: Mar 10, 2010 3:45:35 PM
    private static final String STYLE_MEDIUM_DATE_TIME = "MM";

    // Long style: March 10, 2010 3:45:35 PM
    private static final String STYLE_LONG_DATE_TIME = "LL";

    // Full style: Wednesday, March 10, 2010 3:45:35 PM PDT
    private static final String STYLE_FULL_DATE_TIME = "FF";

    // Short style: 3/10/10
    private static final String STYLE_SHORT_DATE = "S-";

    // Medium style: Mar 10, 2010
    private static final String STYLE_MEDIUM_DATE = "M-";

    // Long style: March 10, 2010
    private static final String STYLE_LONG_DATE = "L-";

    // Full style: Wednesday, March 10, 2010
    private static final String STYLE_FULL_DATE = "F-";

    // Short style: 3:45:35 PM
    private static final String STYLE_SHORT_TIME = "-S";

    // Medium style: 3:45:35 PM
    private static final String STYLE_MEDIUM_TIME = "-M";

    // Long style: 3:45:35 PM PST
    private static final String STYLE_LONG_TIME = "-L";

    // Full style: 3:45:35 PM PDT
    private static final String STYLE_FULL_TIME = "-F";

    // date time patterns
    private static final String[] DATE_TIME_PATTERNS = new String[]{"yyyy-MM-dd'T'hh:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssz",
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"};

    // date patterns
    private static final String[] DATE_PATTERNS = new String[]{"M/d/yy", "yyyy-MM-dd"};

    // time patterns
    private static final String[] TIME_PATTERNS = new String[]{"hh:mm:ss.SSSZ", "HH:mm:ss"};

    // number patterns
    private static final String[] NUMBER_PATTERNS = new String[]{"#,##0", "\u00a4#,##0.00", "#,##0%"};

    // default values
    private static final String DEFAULT_DATE_TIME_VALUE = "1970-01-01T00:00:00";
    private static final String DEFAULT_DATE_VALUE = "1970-01-01";
    private static final String DEFAULT_TIME_VALUE = "00:00:00";
    private static final String DEFAULT_STRING_VALUE = "";
    private static final String DEFAULT_BOOLEAN_VALUE = "false";
    private static final String DEFAULT_LONG_VALUE = "0";
    private static final String DEFAULT_INTEGER_VALUE = "0";
    private static final String DEFAULT_DOUBLE_VALUE = "0.0";
    private static final String DEFAULT_FLOAT_VALUE = "0";
    private static final String DEFAULT_BIG_DECIMAL_VALUE = "0.0000000000000000000000000000000000000000";


    /** The action identifier to be used as the default action when a transformation fails */
    @PersistentAttribute
    private FailedTransformationAction defaultAction = FailedTransformationAction.valueOf("FailDataflow");

    /**
     * The minimum BigDecimal fraction places supported by the runtime.
     */
    @PersistentAttribute
    private int minimumBigDecimalFractionPlaces = 38;

    // ##################################
    // null action attributes
    // ##################################
    /** The action identifier to use when converting a null value for a string */
    @PersistentAttribute
    private String nullActionString = NullValueTransformationAction.PassNull.toString();

    /** The action identifier to use when converting a null value for a boolean */
    @PersistentAttribute
    private String nullActionBoolean = NullValueTransformationAction.FailForNull.toString();

    /** The action identifier to use when converting a null value for a numeric */
    @PersistentAttribute
    private String nullActionNumeric = NullValueTransformationAction.FailForNull.toString();

    /** The action identifier to use when converting a null value for dates */
    @PersistentAttribute
    private String nullActionDates = NullValueTransformationAction.PassNull.toString();

    // ##################################
    // default value attributes
    // ##################################
    /** The default value to use when converting a null value to a string */
    @PersistentAttribute
    private String defaultStringValue = DEFAULT_STRING_VALUE;

    /** The default value to use when converting a null value to an integer */
    @PersistentAttribute
    private String defaultIntegerValue = DEFAULT_INTEGER_VALUE;

    /** The default value to use when converting a null value to a long */
    @PersistentAttribute
    private String defaultLongValue = DEFAULT_LONG_VALUE;

    /** The default value to use when converting a null value to a float */
    @PersistentAttribute
    private String defaultFloatValue = DEFAULT_FLOAT_VALUE;

    /** The default value to use when converting a null value to a double */
    @PersistentAttribute
    private String defaultDoubleValue = DEFAULT_DOUBLE_VALUE;

    /** The default value to use when converting a null value to a bigdecimal */
    @PersistentAttribute
    private String defaultBigDecimalValue = DEFAULT_BIG_DECIMAL_VALUE;

    /** The default value to use when converting a null value to a boolean */
    @PersistentAttribute
    private String defaultBooleanValue = DEFAULT_BOOLEAN_VALUE;

    /** The default value to use when converting a null value to a datetime */
    @PersistentAttribute
    private String defaultDateTimeValue = DEFAULT_DATE_TIME_VALUE;

    /** The default value to use when converting a null value to a date */
    @PersistentAttribute
    private String defaultDateValue = DEFAULT_DATE_VALUE;

    /** The default value to use when converting a null value to a time */
    @PersistentAttribute
    private String defaultTimeValue = DEFAULT_TIME_VALUE;

    // ##################################
    // default pattern attributes
    // ##################################
    /** The pattern to use for datetime conversions */
    @PersistentAttribute
    private String dateTimePattern;

    /** The pattern to use for date conversions */
    @PersistentAttribute
    private String datePattern;

    /** The pattern to use for time conversions */
    @PersistentAttribute
    private String timePattern;

    /** The pattern to use for double conversions */
    @PersistentAttribute
    private String doubleNumberPattern;

    /** The pattern to use for integer conversions */
    @PersistentAttribute
    private String integerNumberPattern;

    // ##################################
    // locale
    // ##################################
    /** The identifier for the locale such as en-US */
    @PersistentAttribute
    private String localeValue = LocaleUtil.format(Locale.getDefault());

    // ##################################
    // optional options
    // ##################################
    /** The option identifiers and their values that were registered by the plugin modules */
    private Map<String, Serializable> registeredOptions = new HashMap<>();

    // ##################################
    // list of available locales
    // ##################################
    private Collection<LocaleDescriptor> localeDescriptors;

    private TypeConfigurationManager typeConfigurationManager;

    private TypeConverterFactoryManager typeConverterFactoryManager;

    /**
     * Sets the type configuration manager
     *
     * @param typeConfigurationManager
     *            The type configuration manager
     */
    public void setTypeConfigurationManager(TypeConfigurationManager typeConfigurationManager) {
        this.typeConfigurationManager = typeConfigurationManager;
    }

    /**
     * Sets the type converter factory manager
     *
     * @param typeConverterFactoryManager
     *            The type converter factory manager
     */
    public void setTypeConverterFactoryManager(TypeConverterFactoryManagerImpl typeConverterFactoryManager) {
        this.typeConverterFactoryManager = typeConverterFactoryManager;
    }

    /** The conversion configuration runtime publisher. This is used to publish to the realtime ETL runtime. */
    private ConversionRuntimePublisher conversionRuntimePublisher;

    /**
     * Sets the conversion configuration runtime publisher. This is used to publish to the realtime ETL runtime.
     *
     * @param runtimePublisher
     *            The conversion configuration runtime publisher. This is used to publish to the realtime ETL runtime.
     */
    public void setConversionRuntimePublisher(ConversionRuntimePublisher runtimePublisher) {

        conversionRuntimePublisher = runtimePublisher;

    }

    private PassthroughTypeConverter passthroughConverter = new PassthroughTypeConverter();

    private AclConfigurationManager aclConfigurationManager;

    private GlobalSystemOptions globalSystemOptions;

    /**
     * Sets the security acl configuration manager
     *
     * @param configMgr
     *            The acl configuration manager
     */
    public void setAclConfigurationManager(AclConfigurationManager configMgr) {

        aclConfigurationManager = configMgr;
    }

    /**
     * Sets the global system options
     *
     * @param globalSystemOptions
     *            The global system options
     */
    public void setGlobalSystemOptions(GlobalSystemOptions globalSystemOptions) {
        this.globalSystemOptions = globalSystemOptions;
    }

    @SystemMethod
    public void start() {

        // register this permission type
        aclConfigurationManager.registerType("Platform.System Conversion Configuration", 2, true);


    }

    /**
     * @return The minimum big decimal fraction places
     */
    @Override
    public int getBigDecimalMinimumFractions() {
        return this.minimumBigDecimalFractionPlaces;
    }

    /**
     * @param minimumBigDecimalFractionPlaces
     *            The big decimal fraction places
     * @throws ConversionConfigurationException
     *             If we are unable to set.
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setBigDecimalMinimumFractions(int minimumBigDecimalFractionPlaces) throws ConversionConfigurationException {

        // 38 is both the field default and the lowest accepted value. A smaller value throws
        // before the field changes or anything is published.
        if (minimumBigDecimalFractionPlaces < 38) {
            throw new ConversionConfigurationException(
                    "Minimum number of decimal points supplied to the Conversion Configuration Manager is less than what is to be supported by the system. Please input a number larger than: 38");
        }

        this.minimumBigDecimalFractionPlaces = minimumBigDecimalFractionPlaces;

        // The publish runs after the field is set, because the snapshot is built from the current
        // fields. Reversing the order would publish the old value.
        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());

    }

    /**
     * Create a type converter for the given from/to classes.
     *
     * @param fromTypeClass
     *            The source type
     * @param toTypeClass
     *            The target type
     * @return The type converter
     * @throws com.g1.dcg.stage.type.TypeConverterException
     *             If a type converter could not be created
     */
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass) throws TypeConverterException {
        return create(fromTypeClass, toTypeClass, null, null, null, null);
    }

    /**
     * Create a type converter
     *
     * @param fromTypeClass
     *            The source type
     * @param toTypeClass
     *            The target type
     * @param action
     *            The action taken when a conversion fails
     * @param locale
     *            The locale to use for conversion
     * @param defaultValue
     *            The default value
     * @param options
     *            Optional options where the key is the option identifier
     * @return The type converter
     * @throws com.g1.dcg.stage.type.TypeConverterException
     *             If a type converter could not be created
     */
    @Override
    public TypeConverter create(Class<?> fromTypeClass, Class<?> toTypeClass, FailedTransformationAction action,
        Locale locale, String defaultValue, Map<String, Serializable> options) throws TypeConverterException {

        // The nulls are rejected before equals() is called, so a null source type gives a
        // TypeConverterException rather than a NullPointerException.
        if (fromTypeClass == null || toTypeClass == null) {
            throw new TypeConverterException("Unable to find type converter from type [" + fromTypeClass + "] to [" + toTypeClass + "]");
        }
        // When both classes are equal, the shared passthrough converter is returned at once. The
        // action, locale, default value and options are then ignored.
        if (fromTypeClass.equals(toTypeClass)) {
            return passthroughConverter;
        }

        // collect options
        // bottom up: starting with the global system options
        Map<String, Serializable> mergedOptions = this.globalSystemOptions.getSystemOptions();
        // then the supplied options
        if (options != null) {
            // Options come from the system options first, and supplied options are laid on top of
            // them. A key present in both takes the caller's value.
            mergedOptions.putAll(options);
        }

        // set default values where unspecified
        // conversion default action
        if (action == null) {
            String actionValue = (String) mergedOptions.get("type_converter.default.action");
            if (actionValue != null) {
                // valueOf throws IllegalArgumentException when the configured text is not an
                // action name, so a bad system option makes every converter creation fail.
                action = FailedTransformationAction.valueOf(actionValue);
            } else {
                action = FailedTransformationAction.FailDataflow;
            }
        }

        // conversion default locale
        if (locale == null) {
            String localeStr = (String) mergedOptions.get("type_converter.default.locale");
            locale = LocaleUtil.parse(localeStr);
        }

        // conversion default default value
        if (defaultValue == null) {
            // A default value is only looked up when the action is UseDefaultValue. For any other
            // action it stays null.
            if (action.equals(FailedTransformationAction.UseDefaultValue)) {
                String toTypeName = this.typeConfigurationManager.getTypeName(toTypeClass);
                // The key is built from the registered type name. For example, a type name of
                // "integer" gives "type_converter.integer.default.value".
                String defaultValueKey = "type_converter." + toTypeName + ".default.value";
                defaultValue = (String) mergedOptions.get(defaultValueKey);
            }
        }

        //if the from or to type class is String, we need to verify that the pattern is checked
        checkDefaultStringConversionPattern(fromTypeClass, toTypeClass, mergedOptions);

        return this.typeConverterFactoryManager.create(fromTypeClass, toTypeClass, action, locale, defaultValue,
            mergedOptions);
    }

    /**
     * this method gets the default string conversion pattern to be applied if the from or to is string
     *
     * @param fromTypeClass
     *            the from value type
     * @param toTypeClass
     *            the to value type
     * @param options
     *            the collection of options
     * @throws TypeConverterException if the options cannot be used for converting
     */

    private void checkDefaultStringConversionPattern(Class fromTypeClass, Class toTypeClass, Map<String, Serializable> options)
            throws TypeConverterException {

        Class targetClass = null;

        if (fromTypeClass == null || toTypeClass == null) {
            return;
        }

        // Only a conversion with exactly one String side has a pattern to fill in. String to
        // String, or a pair with no String, leaves targetClass null and returns.
        if (fromTypeClass.equals(String.class) && !toTypeClass.equals(String.class)) {
            targetClass = toTypeClass;
        }

        if (!fromTypeClass.equals(String.class) && toTypeClass.equals(String.class)) {
            targetClass = fromTypeClass;
        }

        if (targetClass == null) {
            return;
        }

        // The key comes from the non-String class's simple name in lower case. For example,
        // Integer gives "type_converter.integer.pattern" and BigDecimal gives
        // "type_converter.bigdecimal.pattern".
        String targetClassName = targetClass.getSimpleName().toLowerCase();
        String targetClassKey = "type_converter." + targetClassName + ".pattern";

        String pattern = (String) options.get(targetClassKey);

        //user specified patterns override defaults
        //if the user did not specify a pattern, fill in the missing pattern from the system options
        if (pattern == null) {

            Map<String, Serializable> systemOptions = globalSystemOptions.getSystemOptions();

            // containsKey is used here, so a system key mapped to null is still copied in as null.
            if (systemOptions.containsKey(targetClassKey)) {
                pattern = (String) systemOptions.get(targetClassKey);
                options.put(targetClassKey, pattern);
            }
        }

    }

    /**
     * Validates that a conversion for the given classes exists
     * 
     * @param fromClass
     *            The from class
     * @param toClass
     *            The to class
     * @return True if a conversion exists
     * @throws com.g1.dcg.stage.type.TypeConverterException
     *             If a type converter could not be found
     */
    @Override
    public boolean canConvert(Class fromClass, Class toClass) throws TypeConverterException {

        // Equal classes count as convertible without asking any factory, to match the passthrough
        // case in create().
        return (fromClass.equals(toClass) ? true : this.typeConverterFactoryManager.canConvert(fromClass, toClass));
    }

    @Override
    public boolean canConvert(String fromTypeClassName, String toTypeClassName) throws ConversionConfigurationException {
        try {

            Class<?> fromClass = this.typeConfigurationManager.getTypeClass(fromTypeClassName);
            if (fromClass == null) {
                throw new ConversionConfigurationException("Unable to find registered type: " + fromTypeClassName);
            }
            Class<?> toClass = this.typeConfigurationManager.getTypeClass(toTypeClassName);
            if (toClass == null) {
                throw new ConversionConfigurationException("Unable to find registered type: " + toTypeClassName);
            }
            return canConvert(fromClass, toClass);
        } catch (TypeConverterException e) {
            throw new ConversionConfigurationException(e);
        }

    }

    /**
     * Create the type converter and convert the value with the given locale and pattern
     * 
     * @param value
     *            The value to convert
     * @param toType
     *            The target value
     * @param locale
     *            The locale to use
     * @param pattern
     *            The conversion pattern
     * @return The converted value
     * @throws ConversionConfigurationException
     *             If the value could not be converted
     */
    @Override
    public Serializable convert(Serializable value, Class toType, Locale locale, String pattern)
        throws ConversionConfigurationException {

        // These asserts only run with assertions enabled. Without them, a null value fails with a
        // NullPointerException at getClass().
        assert value != null : "value cannot be null";
        assert pattern != null : "pattern cannot be null";

        try {
            Class<?> fromType = value.getClass();

            // validate the converter exists
            if (!canConvert(fromType, toType)) {
                throw new ConversionConfigurationException("Unable to convert value [" + value + "] to " + toType);
            }

            // get the non-text type name
            String nonTextTypeName = this.typeConfigurationManager.getTypeName(String.class.equals(fromType) ? toType : fromType);
            // The pattern key is taken from the registered name of the side that is not a String,
            // as the converters read it. Converting a String to an Integer, for example, gives
            // "type_converter.integer.pattern" if Integer is registered as "integer".
            String key = "type_converter." + nonTextTypeName + ".pattern";

            // prepare the optional for the object creation
            Map<String, Serializable> runtimeOptions = new HashMap<String, Serializable>(createOptionMap());
            runtimeOptions.put(key, pattern);

            // prepare the converter
            TypeConverter typeConverter = create(fromType, toType, FailedTransformationAction.FailDataflow, locale, "", runtimeOptions);

            // convert the value
            return typeConverter.convert(value);

        } catch (TypeConverterException e) {
            // Converter failures are rethrown wrapped in ConversionConfigurationException, so
            // callers handle a single exception type.
            throw new ConversionConfigurationException(e);
        }
    }

    /**
     * Registers a type converter factory
     *
     * @param typeConverterFactory
     *            The type converter factory
     */
    @Override
    public void register(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactoryManager.register(typeConverterFactory);
    }

    /**
     * Unregisters a type converter factory
     *
     * @param typeConverterFactory
     *            The type converter factory
     */
    @Override
    public void unregister(TypeConverterFactory typeConverterFactory) {
        this.typeConverterFactoryManager.unregister(typeConverterFactory);
    }

    /**
     * Gets the default type converter failed transformation action
     *
     * @return The default type converter failed transformation action
     */
    @Override
    public String getDefaultAction() {
        return this.defaultAction.toString();
    }

    /**
     * Sets the default type converter failed transformation action
     *
     * @param defaultAction
     *            The default type converter failed transformation action
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Type Conversion", objectType = OBJECT_TYPE, tags = {
        "Configuration" })
    public void setDefaultAction(String defaultAction) {
        // valueOf throws for an unknown name. The field then keeps its old value and nothing is
        // published.
        this.defaultAction = FailedTransformationAction.valueOf(defaultAction);

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    // ##################################
    // null action
    // ##################################

    /**
     * Gets the default type converter null action for string values
     *
     * @return The default type converter null action for string values
     */
    @Override
    public String getNullActionString() {
        return this.nullActionString;
    }

    /**
     * Sets the default type converter null action for string values
     *
     * @param action
     *            The default type converter null action for string values
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Type Conversion", objectType = OBJECT_TYPE, tags = {
        "Configuration" })
    public void setNullActionString(String action) {
        nullActionString = action;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Gets the default type converter null action for boolean values
     *
     * @return The default type converter null action for boolean values
     */
    @Override
    public String getNullActionBoolean() {
        return this.nullActionBoolean;
    }

    /**
     * Sets the default type converter null action for boolean values
     * 
     * @param action
     *            The default type converter null action for boolean values
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Type Conversion", objectType = OBJECT_TYPE, tags = {
        "Configuration" })
    public void setNullActionBoolean(String action) {
        this.nullActionBoolean = action;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Gets the default type converter null action for numeric values
     * 
     * @return The default type converter null action for numeric values
     */
    @Override
    public String getNullActionNumeric() {
        return this.nullActionNumeric;
    }

    /**
     * Sets the default type converter null action for numeric values
     * 
     * @param action
     *            The default type converter null action for numeric values
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Type Conversion", objectType = OBJECT_TYPE, tags = {
        "Configuration" })
    public void setNullActionNumeric(String action) {
        this.nullActionNumeric = action;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Gets the default type converter null action for dates
     * 
     * @return The default type converter null action for dates
     */
    @Override
    public String getNullActionDates() {
        return this.nullActionDates;
    }

    /**
     * Sets the default type converter null action for dates
     * 
     * @param action
     *            The default type converter null action for dates
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Type Conversion", objectType = OBJECT_TYPE, tags = {
        "Configuration" })
    public void setNullActionDates(String action) {
        this.nullActionDates = action;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());

    }

    // ##################################
    // default value
    // ##################################

    /**
     * Register the options to be used with type converters. This allows options to be registered by modules.
     * 
     * @param newOptions
     *            The type converter options
     */
    @Override
    public void registerOptions(Map<String, String> newOptions) {
        // Each entry goes through registerOption. Known default-value keys overwrite the matching
        // field, pattern keys apply only when unset, and anything else goes to registeredOptions.
        newOptions.forEach(this::registerOption);
    }

    /**
     * Get the default string value
     * 
     * @return The default string value
     */
    @Override
    public String getDefaultStringValue() {
        return this.defaultStringValue;
    }

    /**
     * Set the default string value
     * 
     * @param defaultValue
     *            The default string value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultStringValue(String defaultValue) {
        this.defaultStringValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default integer value
     * 
     * @return The default integer value
     */
    @Override
    public String getDefaultIntegerValue() {
        return this.defaultIntegerValue;
    }

    /**
     * Set the default integer value
     * 
     * @param defaultValue
     *            The default integer value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultIntegerValue(String defaultValue) {
        // validate the value
        Integer.parseInt(defaultValue);

        // The parse just above throws NumberFormatException for text that is not an int, for
        // example "1.5" or "", so an invalid value is never stored or published.
        this.defaultIntegerValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default long value
     * 
     * @return The default long value
     */
    @Override
    public String getDefaultLongValue() {
        return this.defaultLongValue;
    }

    /**
     * Set the default long value
     * 
     * @param defaultValue
     *            The default long value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultLongValue(String defaultValue) {
        // validate the value
        Long.parseLong(defaultValue);

        // The parse just above rejects text outside the long range or not numeric before the field
        // changes.
        this.defaultLongValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default float value
     * 
     * @return The default float value
     */
    @Override
    public String getDefaultFloatValue() {
        return this.defaultFloatValue;
    }

    /**
     * Set the default float value
     * 
     * @param defaultValue
     *            The default float value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultFloatValue(String defaultValue) {

        // validate the value
        Float.parseFloat(defaultValue);

        // The parse just above rejects non-numeric text before the field changes. Values such as
        // "1e3" or "NaN" are accepted.
        this.defaultFloatValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default double value
     * 
     * @return The default double value
     */
    @Override
    public String getDefaultDoubleValue() {
        return this.defaultDoubleValue;
    }

    /**
     * Set the default double value
     * 
     * @param defaultValue
     *            The default double value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultDoubleValue(String defaultValue) {
        // validate the value
        Double.parseDouble(defaultValue);

        // The parse just above rejects non-numeric text before the field changes.
        this.defaultDoubleValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default bigdecimal value
     * 
     * @return The default bigdecimal value
     */
    @Override
    public String getDefaultBigDecimalValue() {
        return this.defaultBigDecimalValue;
    }

    /**
     * Set the default bigdecimal value
     * 
     * @param defaultValue
     *            The default bigdecimal value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultBigDecimalValue(String defaultValue) {
        // validate the value
        Double.parseDouble(defaultValue);

        // get the supplied decimal as a supported BigDecimal
        this.defaultBigDecimalValue = new BigDecimal(defaultValue).toPlainString();

        // The stored value is in plain notation. For example, the input "1E+3" is kept as "1000".
        // Input that Double.parseDouble rejects throws before the field changes.
        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default boolean value
     * 
     * @return The default boolean value
     */
    @Override
    public String getDefaultBooleanValue() {
        return this.defaultBooleanValue;
    }

    /**
     * Set the default boolean value
     * 
     * @param defaultValue
     *            The default boolean value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultBooleanValue(String defaultValue) {

        Boolean.parseBoolean(defaultValue);

        this.defaultBooleanValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default date time value
     * 
     * @return The default date time value
     */
    @Override
    public String getDefaultDateTimeValue() {
        return this.defaultDateTimeValue;
    }

    /**
     * Set the default date time value
     * 
     * @param defaultValue
     *            The default date time value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultDateTimeValue(String defaultValue) {

        this.defaultDateTimeValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default date value
     * 
     * @return The default date value
     */
    @Override
    public String getDefaultDateValue() {
        return this.defaultDateValue;
    }

    /**
     * Set the default date value
     * 
     * @param defaultValue
     *            The default date value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultDateValue(String defaultValue) {
        this.defaultDateValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the default time value
     * 
     * @return The default time value
     */
    @Override
    public String getDefaultTimeValue() {
        return this.defaultTimeValue;
    }

    /**
     * Set the default time value
     * 
     * @param defaultValue
     *            The default time value
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDefaultTimeValue(String defaultValue) {
        this.defaultTimeValue = defaultValue;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    // #################################
    // patterns
    // #################################
    /**
     * Get the datetime pattern
     * 
     * @return The datetime pattern
     */
    @Override
    public String getDateTimePattern() {
        return this.dateTimePattern;
    }

    /**
     * Set the datetime pattern
     * 
     * @param pattern
     *            The datetime pattern
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDateTimePattern(String pattern) {

        // A pattern is stored as given, without validation. A bad pattern only shows when a
        // converter uses it.
        this.dateTimePattern = pattern;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the date pattern
     * 
     * @return The date pattern
     */
    @Override
    public String getDatePattern() {
        return this.datePattern;
    }

    /**
     * Set the date pattern
     * 
     * @param pattern
     *            The date pattern
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDatePattern(String pattern) {
        this.datePattern = pattern;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the time pattern
     * 
     * @return The time pattern
     */
    @Override
    public String getTimePattern() {
        return this.timePattern;
    }

    /**
     * Set the time pattern
     * 
     * @param pattern
     *            The time pattern
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setTimePattern(String pattern) {
        this.timePattern = pattern;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the double number pattern
     * 
     * @return The double number pattern
     */
    @Override
    public String getDoubleNumberPattern() {
        return this.doubleNumberPattern;
    }

    /**
     * Set the double number pattern
     * 
     * @param pattern
     *            The double number pattern
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setDoubleNumberPattern(String pattern) {
        this.doubleNumberPattern = pattern;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Get the integer number pattern
     * 
     * @return The integer number pattern
     */
    @Override
    public String getIntegerNumberPattern() {
        return this.integerNumberPattern;
    }

    /**
     * Set the integer number pattern
     * 
     * @param pattern
     *            The integer number pattern
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setIntegerNumberPattern(String pattern) {
        this.integerNumberPattern = pattern;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    // #################################
    // locale
    // #################################
    /**
     * Gets the locale name to use
     * 
     * @return The locale name to use
     */
    @Override
    public Locale getLocale() {
        // The locale is parsed from the stored string on every call, so it always reflects the
        // latest setLocale or setLocaleValue.
        return LocaleUtil.parse(localeValue);
    }

    /**
     * Sets the locale name to use
     * 
     * @param locale
     *            The locale name to use
     */
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setLocale(Locale locale) {
        // Only the formatted string is persisted. getLocale() rebuilds the Locale from it.
        this.localeValue = LocaleUtil.format(locale);

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * Returns the locale
     *
     * @return The String representing locale
     */

    @Override
    public String getLocaleValue() {
        return this.localeValue;
    }

    /**
     * Sets the locale
     *
     * @param locale
     *            The String representing locale
     */

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
    public void setLocaleValue(String locale) {
        this.localeValue = locale;

        this.conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
    }

    /**
     * 
     * @return The locale descriptors
     */
    @Override
    public Collection<LocaleDescriptor> listLocaleDescriptors() {

        // The descriptors are built once and cached, and later calls return the same collection.
        if (this.localeDescriptors != null) {
            return this.localeDescriptors;
        }

        // get all localeDescriptors
        List<LocaleDescriptor> descriptors = new ArrayList<>();
        // One descriptor is built for each locale known to java.text.DateFormat, using Joda-Time
        // style patterns for that locale.
        for (Locale locale : java.text.DateFormat.getAvailableLocales()) {

            String name = locale.getDisplayName();

            // A LinkedHashSet keeps the short-to-full order and drops a style whose pattern
            // repeats an earlier one. For example, two styles that give the same pattern are
            // listed once.
            Set<String> dateTimePatternSet = new LinkedHashSet<String>();
            dateTimePatternSet.add(DateTimeFormat.patternForStyle(STYLE_SHORT_DATE_TIME, locale));
            dateTimePatternSet.add(DateTimeFormat.patternForStyle(STYLE_MEDIUM_DATE_TIME, locale));
            dateTimePatternSet.add(DateTimeFormat.patternForStyle(STYLE_LONG_DATE_TIME, locale));
            dateTimePatternSet.add(DateTimeFormat.patternForStyle(STYLE_FULL_DATE_TIME, locale));

            List<String> dateTimePatterns = new ArrayList<String>(dateTimePatternSet);

            Set<String> datePatternSet = new LinkedHashSet<String>();
            datePatternSet.add(DateTimeFormat.patternForStyle(STYLE_SHORT_DATE, locale));
            datePatternSet.add(DateTimeFormat.patternForStyle(STYLE_MEDIUM_DATE, locale));
            datePatternSet.add(DateTimeFormat.patternForStyle(STYLE_LONG_DATE, locale));
            datePatternSet.add(DateTimeFormat.patternForStyle(STYLE_FULL_DATE, locale));

            List<String> datePatterns = new ArrayList<String>(datePatternSet);

            Set<String> timePatternSet = new LinkedHashSet<String>();
            timePatternSet.add(DateTimeFormat.patternForStyle(STYLE_SHORT_TIME, locale));
            timePatternSet.add(DateTimeFormat.patternForStyle(STYLE_MEDIUM_TIME, locale));
            timePatternSet.add(DateTimeFormat.patternForStyle(STYLE_LONG_TIME, locale));
            timePatternSet.add(DateTimeFormat.patternForStyle(STYLE_FULL_TIME, locale));

            List<String> timePatterns = new ArrayList<String>(timePatternSet);

            Set<String> numberPatternSet = new LinkedHashSet<String>();
            // The empty first entry lets a user pick no number pattern. It stays first because of
            // the insertion order.
            numberPatternSet.add("");

            NumberFormat nf = DecimalFormat.getCurrencyInstance(locale);
            // The cast assumes the JDK returns a DecimalFormat for this locale. Any other
            // NumberFormat would throw ClassCastException.
            numberPatternSet.add(((DecimalFormat) nf).toPattern());

            nf = DecimalFormat.getIntegerInstance(locale);
            numberPatternSet.add(((DecimalFormat) nf).toPattern());

            nf = DecimalFormat.getNumberInstance(locale);
            numberPatternSet.add(((DecimalFormat) nf).toPattern());

            nf = DecimalFormat.getPercentInstance(locale);
            numberPatternSet.add(((DecimalFormat) nf).toPattern());

            List<String> numberPatterns = new ArrayList<String>(numberPatternSet);

            LocaleDescriptor descriptor = new LocaleDescriptor(name, locale.getLanguage(), locale.getCountry(), locale.getVariant(),
                dateTimePatterns, datePatterns, timePatterns, numberPatterns);
            descriptors.add(descriptor);
        }

        // Sorting uses the natural ordering of LocaleDescriptor and runs before "None" is added,
        // so "None" always stays at index 0.
        Collections.sort(descriptors);

        // The "None" entry offers fixed, locale-independent patterns from the constants above.
        LocaleDescriptor localeDescriptor = new LocaleDescriptor("None", "", "", "", Arrays.asList(DATE_TIME_PATTERNS),
            Arrays.asList(DATE_PATTERNS), Arrays.asList(TIME_PATTERNS), Arrays.asList(NUMBER_PATTERNS));

        List<LocaleDescriptor> localeDescriptors = new ArrayList<LocaleDescriptor>();

        localeDescriptors.add(localeDescriptor);
        localeDescriptors.addAll(descriptors);

        this.localeDescriptors = localeDescriptors;

        return this.localeDescriptors;
    }

    // ##################################
    // general functions
    // ##################################

    private void registerOption(String key, Serializable value) {
        // Values are cast to String for the known keys, so a non-String value for one of these
        // keys throws ClassCastException.
        switch (key) {
            case "type_converter.string.default.value":
                this.defaultStringValue = (String) value;
                break;
            case "type_converter.integer.default.value":
                this.defaultIntegerValue = (String) value;
                break;
            case "type_converter.long.default.value":
                this.defaultLongValue = (String) value;
                break;
            case "type_converter.float.default.value":
                this.defaultFloatValue = (String) value;
                break;
            case "type_converter.double.default.value":
                this.defaultDoubleValue = (String) value;
                break;
            case "type_converter.boolean.default.value":
                this.defaultBooleanValue = (String) value;
                break;
            case "type_converter.bigdecimal.default.value":
                this.defaultBigDecimalValue = (String) value;
                break;
            case "type_converter.date.default.value":
                this.defaultDateValue = (String) value;
                break;
            // A pattern registered by a module never overrides one that is already set, whether it
            // came from persistence or an earlier registration. The first non-null value wins.
            case "type_converter.date.pattern":
                // only apply the registered pattern if no pattern has been set yet,
                // so an already configured pattern is not overridden
                if (this.getDatePattern() == null) {
                    this.datePattern = (String) value;
                }
                break;
            case "type_converter.time.default.value":
                this.defaultTimeValue = (String) value;
                break;
            case "type_converter.time.pattern":
                // only apply the registered pattern if no pattern has been set yet
                if (this.getTimePattern() == null) {
                    this.timePattern = (String) value;
                }
                break;
            case "type_converter.double.pattern":
                if (this.getDoubleNumberPattern() == null) {
                    this.doubleNumberPattern = (String) value;
                }
                break;
            case "type_converter.integer.pattern":
                if (this.getIntegerNumberPattern() == null) {
                    this.integerNumberPattern = (String) value;
                }
                break;
            case "type_converter.datetime.default.value":
                this.defaultDateTimeValue = (String) value;
                break;
            case "type_converter.datetime.pattern":
                // only apply the registered pattern if no pattern has been set yet
                if (this.getDateTimePattern() == null) {
                    this.dateTimePattern = (String) value;
                }
                break;
            // An unrecognised key is kept as is and carried into every option map built by
            // createOptionMap().
            default:
                // general option
                registeredOptions.put(key, value);
        }
    }

    @Override
    public ConversionConfiguration getConversionConfiguration() {
        // A new configuration object is built on every call, so a published snapshot does not
        // change when fields change later.
        ConversionConfiguration config = new ConversionConfiguration();
        config.setDefaultAction(this.defaultAction);
        config.setLocale(getLocale());
        config.setOptions(createOptionMap());
        return config;
    }

    private Map<String, Serializable> createOptionMap() {

        // Registered options are copied first, and the field values are put after them. So a
        // registered key that matches a field key is always replaced by the field's value, and
        // unset patterns appear as null values.
        final Map<String, Serializable> options = new HashMap<String, Serializable>(registeredOptions);
        options.put("null.value.action.string", nullActionString);
        options.put("null.value.action.boolean", nullActionBoolean);
        options.put("null.value.action.numeric", nullActionNumeric);
        options.put("null.value.action.dates", nullActionDates);

        options.put("type_converter.string.default.value", defaultStringValue);
        options.put("type_converter.integer.default.value", defaultIntegerValue);
        options.put("type_converter.long.default.value", defaultLongValue);
        options.put("type_converter.float.default.value", defaultFloatValue);
        options.put("type_converter.double.default.value", defaultDoubleValue);
        options.put("type_converter.bigdecimal.default.value", defaultBigDecimalValue);
        options.put("type_converter.boolean.default.value", defaultBooleanValue);
        options.put("type_converter.datetime.default.value", defaultDateTimeValue);
        options.put("type_converter.date.default.value", defaultDateValue);
        options.put("type_converter.time.default.value", defaultTimeValue);
        options.put("type_converter.datetime.pattern", dateTimePattern);
        options.put("type_converter.date.pattern", datePattern);
        options.put("type_converter.time.pattern", timePattern);
        options.put("type_converter.double.pattern", doubleNumberPattern);
        options.put("type_converter.integer.pattern", integerNumberPattern);

        return options;
    }


}
