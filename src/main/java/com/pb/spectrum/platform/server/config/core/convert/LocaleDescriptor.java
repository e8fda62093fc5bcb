/*
 * Describes a locale in final fields: its name, its language, country and variant parts, and four
 * lists of patterns offered for date-times, dates, times and numbers. Sorting a list of
 * descriptors orders them by name alone.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.io.Serializable;
import java.util.List;

/**
 * A locale with the date-time, date, time and number patterns offered for it, ordered by name.
 */
public class LocaleDescriptor implements Comparable<LocaleDescriptor>, Serializable {

    private final String name;
    private final String language;
    private final String country;
    private final String variant;
    private final List<String> dateTimePatterns;
    private final List<String> datePatterns;
    private final List<String> timePatterns;
    private final List<String> numberPatterns;

    public LocaleDescriptor(String name, String language, String country, String variant, List<String> dateTimePatterns,
        List<String> datePatterns, List<String> timePatterns, List<String> numberPatterns) {
        this.name = name;
        this.language = language;
        this.country = country;
        this.variant = variant;
        // The four lists are stored as the caller passed them, and the getters hand back the same
        // references, so a caller's later change to a list shows through here.
        this.dateTimePatterns = dateTimePatterns;
        this.datePatterns = datePatterns;
        this.timePatterns = timePatterns;
        this.numberPatterns = numberPatterns;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getVariant() {
        return variant;
    }

    public List<String> getDateTimePatterns() {
        return dateTimePatterns;
    }

    public List<String> getDatePatterns() {
        return datePatterns;
    }

    public List<String> getTimePatterns() {
        return timePatterns;
    }

    public List<String> getNumberPatterns() {
        return numberPatterns;
    }

    @Override
    public int compareTo(LocaleDescriptor other) {
        // Compares names only, case-sensitively through String.compareTo, so two descriptors with
        // the same name compare as 0 even when their patterns differ; a null name on either side
        // throws NullPointerException.
        return name.compareTo(other.name);
    }
}
