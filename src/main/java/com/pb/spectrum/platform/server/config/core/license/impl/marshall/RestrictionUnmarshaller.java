/*
 * Rebuilds a Restriction from a restriction element in the layout RestrictionMarshaller writes.
 * The type is read first because it chooses the class to create. The other fields are then set
 * through the Restriction setters, with usages set only on a usage restriction. Optional integer
 * elements default to 0 and dates to null, while limit, and usages for a usage restriction, must
 * be present. The context map is not read.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.ExpirationRestriction;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Restriction;
import com.pb.spectrum.platform.server.config.api.license.UsageRestriction;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Unmarshalls one restriction: a usage restriction for type 1, an expiration restriction for type 2,
 * a plain restriction otherwise.
 */
public class RestrictionUnmarshaller extends MarshallerBase implements Unmarshaller {

    @SuppressWarnings("rawtypes")
    public Object unmarshall(Node objectConfig, Map context) throws LicenseConfigurationException {
        try {
            Element element = (Element) objectConfig;
            // A missing type element gives 0. The text is trimmed, but non-numeric text throws
            // NumberFormatException, which is not caught here and leaves unwrapped.
            int type = getElementIntegerValue(element, RestrictionMarshaller.TYPE_ELEMENT, 0);
            String typeName = getElementValue(element, RestrictionMarshaller.TYPE_NAME_ELEMENT);
            // UsageRestriction.TYPE is checked before ExpirationRestriction.TYPE. Any other number
            // builds a plain Restriction that keeps the number and the type name.
            Restriction restriction = type == UsageRestriction.TYPE ? new UsageRestriction(typeName)
                    : type == ExpirationRestriction.TYPE ? new ExpirationRestriction(typeName) : new Restriction(type, typeName);
            restriction.setId(getElementValue(element, RestrictionMarshaller.ID_ELEMENT));
            restriction.setInfo(getInfo(element));
            restriction.setStartDate(getDate(element, RestrictionMarshaller.START_DATE_ELEMENT));
            // A missing limit element gives null, and Long.parseLong(null) throws
            // NumberFormatException. Unlike the integer fields, this text is not trimmed.
            restriction.setLimit(Long.parseLong(getElementValue(element, RestrictionMarshaller.LIMIT_ELEMENT)));
            // A missing element gives 0, and " 30 " is trimmed and read as 30.
            restriction.setRolloverDuration(getElementIntegerValue(element, RestrictionMarshaller.ROLLOVER_DURATION_ELEMENT, 0));
            restriction.setRolloverAmount(getElementIntegerValue(element, RestrictionMarshaller.ROLLOVER_AMOUNT_ELEMENT, 0));
            restriction.setWarningAmount(getElementIntegerValue(element, RestrictionMarshaller.WARNING_AMOUNT_ELEMENT, 0));
            restriction.setGraceAmount(getElementIntegerValue(element, RestrictionMarshaller.GRACE_AMOUNT_ELEMENT, 0));
            restriction.setLastAppliedDate(getDate(element, RestrictionMarshaller.LAST_APPLIED_DATE_ELEMENT));
            if (restriction instanceof UsageRestriction) {
                ((UsageRestriction) restriction).setUsages(Long.parseLong(getElementValue(element, RestrictionMarshaller.USAGES_ELEMENT)));
            }
            return restriction;
        } catch (DocumentException e) {
            throw new LicenseConfigurationException(e);
        }
    }

    /**
     * Reverses the marshaller's date writing: "1000" becomes a Date one second after the epoch,
     * and an absent element gives null.
     */
    private Date getDate(Element element, String name) {
        String value = getElementValue(element, name);
        return value == null ? null : new Date(Long.parseLong(value));
    }
}
