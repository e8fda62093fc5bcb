package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Provide constants for parts of the XML definition of a process flow shared by more than one of the
 * subcomponents.
 *
 */
public interface BaseXML 
{
    public static final String ID = "id";
    public static final String ID_ATTR = "@" + ID;
    public static final String NAME = "name";
    public static final String NAME_ATTR = "@" + NAME;
    /**
     * The primary parse format: short date and time in the JVM default locale.
     */
    public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * A fixed-pattern fallback, tried when the locale format does not parse.
     */
    public static final SimpleDateFormat FALLBACK_DATE_FORMAT = new SimpleDateFormat("M/dd/yy hh:mm a");    
}
