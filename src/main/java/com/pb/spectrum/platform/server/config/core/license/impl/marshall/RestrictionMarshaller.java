/*
 * Writes a restriction as a restriction element appended to the given parent element. Type, limit,
 * rollover duration and amount, and warning and grace amounts are written as decimal strings. The
 * id, the type name and the info are written as given. Dates become epoch milliseconds, and usages
 * are written only for a UsageRestriction. RestrictionUnmarshaller finds each child by name
 * through the same constants, so the order of the calls below does not affect reading.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshalls one restriction under the licence's restrictions element; dates are written as
 * milliseconds since the epoch and left out when not set.
 */
public class RestrictionMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "restriction";
    public static final String ID_ELEMENT = "id";
    public static final String TYPE_ELEMENT = "type";
    public static final String TYPE_NAME_ELEMENT = "type_name";
    public static final String START_DATE_ELEMENT = "start_date";
    public static final String LIMIT_ELEMENT = "limit";
    public static final String ROLLOVER_DURATION_ELEMENT = "rollover_duration";
    public static final String ROLLOVER_AMOUNT_ELEMENT = "rollover_amount";
    public static final String WARNING_AMOUNT_ELEMENT = "warning_amount";
    public static final String GRACE_AMOUNT_ELEMENT = "grace_amount";
    public static final String LAST_APPLIED_DATE_ELEMENT = "last_applied_date";
    public static final String USAGES_ELEMENT = "usages";

    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        Restriction restriction = (Restriction) object;
        Element rootElement = addElement((Element) parent, ROOT_ELEMENT, null);
        addElement(rootElement, ID_ELEMENT, restriction.getId());
        // On reading, this number decides which Restriction class is built, and so whether the
        // usages element is read.
        addElement(rootElement, TYPE_ELEMENT, Integer.toString(restriction.getType()));
        addElement(rootElement, TYPE_NAME_ELEMENT, restriction.getTypeName());
        addInfo(rootElement, restriction.getInfo());
        // For example, a start date one second after the epoch is written as "1000".
        addDate(rootElement, START_DATE_ELEMENT, restriction.getStartDate());
        addElement(rootElement, LIMIT_ELEMENT, Long.toString(restriction.getLimit()));
        addElement(rootElement, ROLLOVER_DURATION_ELEMENT, Integer.toString(restriction.getRolloverDuration()));
        addElement(rootElement, ROLLOVER_AMOUNT_ELEMENT, Integer.toString(restriction.getRolloverAmount()));
        addElement(rootElement, WARNING_AMOUNT_ELEMENT, Integer.toString(restriction.getWarningAmount()));
        addElement(rootElement, GRACE_AMOUNT_ELEMENT, Integer.toString(restriction.getGraceAmount()));
        addDate(rootElement, LAST_APPLIED_DATE_ELEMENT, restriction.getLastAppliedDate());
        // Only a usage restriction gets a usages element; the unmarshaller reads it only when the
        // type written above makes it build a UsageRestriction.
        if (restriction instanceof UsageRestriction) {
            addElement(rootElement, USAGES_ELEMENT, Long.toString(((UsageRestriction) restriction).getUsages()));
        }
    }

    /**
     * A null date writes no element, which the unmarshaller turns back into null.
     */
    private void addDate(Element parent, String name, Date date) {
        if (date != null) {
            addElement(parent, name, Long.toString(date.getTime()));
        }
    }
}
