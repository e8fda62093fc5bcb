/*
 * Tests the conversion configuration manager, which holds default values, patterns, locale and the
 * failure action for type conversion. It publishes a ConversionConfiguration snapshot each time a
 * setter succeeds. The runtime publisher's published list records those snapshots, so tests count
 * how it grows and read its last entry. Other tests cover registered module options, the list of
 * locale descriptors, refused settings, and conversion through registered TypeConverterFactory
 * instances.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.g1.dcg.stage.type.TypeConverterFactory;
import com.pb.spectrum.platform.server.common.types.impl.PassthroughTypeConverter;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;

import java.awt.Point;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConversionConfigurationManagerTest {
    private final ConversionConfigurationManager conversion = ServerContext.bean("conversionConfigurationManager", ConversionConfigurationManager.class);
    /**
     * The publisher's list is shared by all tests and only grows, so each test compares sizes
     * against a count taken at its own start.
     */
    private final List<ConversionConfiguration> published = ServerContext.bean("conversionRuntimePublisher", ConversionRuntimePublisher.class).getPublished();

    private Map<String, Serializable> lastOptions() {
        // Options of the most recent snapshot; the index is out of range if nothing has been
        // published yet.
        return published.get(published.size() - 1).getOptions();
    }

    @Test
    void eachSettingIsReadBackAndPublishedAsASnapshot() throws Exception {
        int before = published.size();
        // The setter stores the value as given and publishes at once, so the integer default shows
        // up under its option key in the snapshot.
        conversion.setDefaultIntegerValue("42");
        assertEquals("42", conversion.getDefaultIntegerValue());
        assertEquals("42", lastOptions().get("type_converter.integer.default.value"));
        conversion.setDefaultDoubleValue("1.5");
        conversion.setDefaultDateValue("2000-01-01");
        conversion.setNullActionNumeric("PassNull");
        conversion.setDoubleNumberPattern("#,##0.00");
        conversion.setDatePattern("dd.MM.yyyy");
        conversion.setDefaultAction("UseDefaultValue");
        conversion.setLocale(Locale.GERMANY);
        conversion.setBigDecimalMinimumFractions(40);
        // The nine setter calls since before produced exactly nine snapshots.
        assertEquals(before + 9, published.size());
        ConversionConfiguration last = published.get(published.size() - 1);
        assertEquals(FailedTransformationAction.UseDefaultValue, last.getDefaultAction());
        assertEquals(Locale.GERMANY, last.getLocale());
        assertEquals("PassNull", last.getOptions().get("null.value.action.numeric"));
        assertEquals("#,##0.00", last.getOptions().get("type_converter.double.pattern"));
        assertEquals("dd.MM.yyyy", last.getOptions().get("type_converter.date.pattern"));
        // The locale reads back as a language tag (de-DE for GERMANY), and setLocaleValue accepts
        // a tag and publishes Locale.FRANCE.
        assertEquals("de-DE", conversion.getLocaleValue());
        assertEquals(40, conversion.getBigDecimalMinimumFractions());
        conversion.setLocaleValue("fr-FR");
        assertEquals(before + 10, published.size());
        assertEquals(Locale.FRANCE, published.get(published.size() - 1).getLocale());
        // Puts the action back to FailDataflow because the bean is shared.
        conversion.setDefaultAction("FailDataflow");
    }

    @Test
    void registeredOptionsFillUnsetPatternsAndCarryOtherKeys() {
        // Registered options fill the time and integer patterns, and unrelated keys such as
        // module.option are carried in the snapshot options.
        conversion.registerOptions(Map.of("type_converter.time.pattern", "HH:mm", "type_converter.integer.pattern", "#,##0", "module.option", "x"));
        assertEquals("HH:mm", conversion.getTimePattern());
        assertEquals("#,##0", conversion.getIntegerNumberPattern());
        // A second registration does not overwrite a pattern that is already set, so the time
        // pattern stays HH:mm.
        conversion.registerOptions(Map.of("type_converter.time.pattern", "hh:mm a"));
        assertEquals("HH:mm", conversion.getTimePattern());
        Map<String, Serializable> options = conversion.getConversionConfiguration().getOptions();
        assertEquals("x", options.get("module.option"));
        assertEquals("#,##0", options.get("type_converter.integer.pattern"));
    }

    @Test
    void localesOfferTheirPatternsAfterTheFixedNoneEntry() {
        List<LocaleDescriptor> locales = List.copyOf(conversion.listLocaleDescriptors());
        // The first descriptor is a fixed None entry, and every later locale has an empty first
        // number pattern.
        assertEquals("None", locales.get(0).getName());
        assertTrue(locales.size() > 10);
        assertTrue(locales.stream().skip(1).allMatch(l -> l.getNumberPatterns().get(0).isEmpty()));
        // The None entry's second number pattern formats 1234.5 with US symbols as $1,234.50.
        String currency = locales.get(0).getNumberPatterns().get(1);
        assertEquals("$1,234.50", new DecimalFormat(currency, DecimalFormatSymbols.getInstance(Locale.US)).format(1234.5));
    }

    @Test
    void badSettingsAreRefusedAndLeaveTheOldValue() {
        int before = published.size();
        // A minimum of 10 fraction digits is refused with ConversionConfigurationException, while
        // 40 was accepted in the first test.
        assertThrows(ConversionConfigurationException.class, () -> conversion.setBigDecimalMinimumFractions(10));
        String integer = conversion.getDefaultIntegerValue();
        // A non-integer default throws NumberFormatException, and the old default stays in place.
        assertThrows(NumberFormatException.class, () -> conversion.setDefaultIntegerValue("1.5"));
        assertEquals(integer, conversion.getDefaultIntegerValue());
        assertThrows(IllegalArgumentException.class, () -> conversion.setDefaultAction("Bogus"));
        // None of the refused setters published a snapshot.
        assertEquals(before, published.size());
    }

    @Test
    void valuesConvertThroughTheRegisteredFactories() throws Exception {
        assertTrue(conversion.canConvert("integer", "string"));
        // Conversions take a locale and a pattern: US grouping gives 12,345, and the pattern #'kg'
        // parses 12kg to 12.
        assertEquals("12,345", conversion.convert(12345, String.class, Locale.US, "#,##0"));
        assertEquals(12, conversion.convert("12kg", Integer.class, Locale.US, "#'kg'"));
        // A matching source and target type yields a passthrough converter, and null action,
        // locale, default and options are accepted.
        assertInstanceOf(PassthroughTypeConverter.class, conversion.create(String.class, String.class, null, null, null, null));
        assertEquals(7, conversion.create(String.class, Integer.class, null, null, null, null).convert("7"));

        assertFalse(conversion.canConvert(Point.class, String.class));
        // A factory that handles only Point to String and renders the point as x:y.
        TypeConverterFactory points = new TypeConverterFactory() {
            public boolean canConvert(Class<?> from, Class<?> to) {
                return from == Point.class && to == String.class;
            }

            public TypeConverter create(Class<?> from, Class<?> to, FailedTransformationAction a, Locale l, String d, Map<String, Serializable> o) {
                return v -> ((Point) v).x + ":" + ((Point) v).y;
            }
        };
        // Registering the factory makes the pair convertible; unregistering removes it again.
        conversion.register(points);
        assertEquals("1:2", conversion.convert(new Point(1, 2), String.class, Locale.US, ""));
        conversion.unregister(points);
        assertFalse(conversion.canConvert(Point.class, String.class));
    }

    @Test
    void unknownTypesAndPairsWithoutAFactoryFail() {
        // A null source type fails with TypeConverterException naming both types of the pair.
        assertEquals("Unable to find type converter from type [null] to [class java.lang.String]",
            assertThrows(TypeConverterException.class, () -> conversion.create(null, String.class, null, null, null, null)).getMessage());
        // An unknown type name is wrapped in ConversionConfigurationException, and the cause
        // carries the lookup message.
        ConversionConfigurationException unknown = assertThrows(ConversionConfigurationException.class, () -> conversion.canConvert("nosuchtype", "string"));
        assertEquals("Unable to find type definition for type name: nosuchtype", unknown.getCause().getMessage());
        // Point to Long has no factory, so convert fails with a message naming the value and the
        // target class.
        assertEquals("Unable to convert value [java.awt.Point[x=1,y=2]] to class java.lang.Long",
            assertThrows(ConversionConfigurationException.class, () -> conversion.convert(new Point(1, 2), Long.class, Locale.US, "")).getMessage());
    }
}
