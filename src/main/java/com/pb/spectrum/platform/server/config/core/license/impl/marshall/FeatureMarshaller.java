/*
 * Writes a feature as a feature element appended to the given parent element, holding its id,
 * name, enabled flag, optional info and a modes element with one mode element per mode. Each mode
 * carries its name, optional info and one restriction_ref per restriction, holding only that
 * restriction's id. When the feature is read back, those ids must resolve to restriction objects
 * already known by id. The element-name constants are the ones FeatureUnmarshaller reads.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshalls a licence feature with its modes; a mode names its restrictions by id, the
 * restrictions themselves are written once under the licence.
 */
public class FeatureMarshaller extends MarshallerBase implements Marshaller {

    public static final String ROOT_ELEMENT = "feature";
    public static final String ID_ELEMENT = "id";
    public static final String NAME_ELEMENT = "name";
    public static final String ENABLED_ELEMENT = "enabled";
    public static final String MODES_ELEMENT = "modes";
    public static final String MODE_ELEMENT = "mode";
    public static final String RESTRICTION_REF_ELEMENT = "restriction_ref";

    /**
     * The parent must be an Element; a Node of any other kind fails the cast with
     * ClassCastException before anything is written.
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        Feature feature = (Feature) object;
        Element rootElement = addElement((Element) parent, ROOT_ELEMENT, null);
        addElement(rootElement, ID_ELEMENT, feature.getId());
        addElement(rootElement, NAME_ELEMENT, feature.getName());
        // Boolean.toString writes "true" or "false", which Boolean.parseBoolean in the
        // unmarshaller reads back.
        addElement(rootElement, ENABLED_ELEMENT, Boolean.toString(feature.isEnabled()));
        addInfo(rootElement, feature.getInfo());
        // The modes element is written even for a feature with no modes, so a reader always finds
        // it.
        Element modesElement = addElement(rootElement, MODES_ELEMENT, null);
        for (Mode mode : feature.getModes()) {
            Element modeElement = addElement(modesElement, MODE_ELEMENT, null);
            addElement(modeElement, NAME_ELEMENT, mode.getName());
            addInfo(modeElement, mode.getInfo());
            for (Restriction restriction : mode.getRestrictions()) {
                addElement(modeElement, RESTRICTION_REF_ELEMENT, restriction.getId());
            }
        }
    }
}
