/*
 * Rebuilds a Feature from a feature element in the layout FeatureMarshaller writes, reading its
 * element-name constants. The restriction_ref ids of each mode are resolved through the
 * restriction map taken from the context, so restrictions must be unmarshalled and put in that map
 * before any feature is read. A failure turning an info element back into XML is wrapped in
 * LicenseConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unmarshalls a licence feature with its modes; the restrictions a mode names are taken from the
 * "restrictionMap" of the context, keyed by id.
 */
public class FeatureUnmarshaller extends MarshallerBase implements Unmarshaller {

    @SuppressWarnings("rawtypes")
    public Object unmarshall(Node objectConfig, Map context) throws LicenseConfigurationException {
        try {
            Element element = (Element) objectConfig;
            // With no "restrictionMap" entry this is null, and the first restriction_ref then
            // throws NullPointerException; a feature whose modes have no refs still reads.
            Map restrictionMap = (Map) context.get("restrictionMap");
            Feature feature = new Feature();
            feature.setId(getElementValue(element, FeatureMarshaller.ID_ELEMENT));
            feature.setName(getElementValue(element, FeatureMarshaller.NAME_ELEMENT));
            // A missing enabled element gives null, which parseBoolean reads as false.
            feature.setEnabled(Boolean.parseBoolean(getElementValue(element, FeatureMarshaller.ENABLED_ELEMENT)));
            feature.setInfo(getInfo(element));
            // The modes element must be present, because getElements walks the children of the
            // element it is given.
            NodeList modes = getElements(getFirstElement(element, FeatureMarshaller.MODES_ELEMENT), FeatureMarshaller.MODE_ELEMENT);
            for (int i = 0; i < modes.getLength(); i++) {
                Element modeElement = (Element) modes.item(i);
                Mode mode = new Mode();
                mode.setName(getElementValue(modeElement, FeatureMarshaller.NAME_ELEMENT));
                mode.setInfo(getInfo(modeElement));
                NodeList refs = getElements(modeElement, FeatureMarshaller.RESTRICTION_REF_ELEMENT);
                for (int j = 0; j < refs.getLength(); j++) {
                    // An id with no entry in the map yields null, which is passed to
                    // addRestriction as it is.
                    mode.addRestriction((Restriction) restrictionMap.get(refs.item(j).getTextContent()));
                }
                feature.addMode(mode);
            }
            return feature;
        } catch (DocumentException e) {
            throw new LicenseConfigurationException(e);
        }
    }
}
