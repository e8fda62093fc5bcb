/*
 * Reads one module element back into a Module: its name, its info element kept as an XML string,
 * and each feature under the features element, which a shared FeatureUnmarshaller builds. The
 * context map from LicenseUnmarshaller, which carries the restriction map, is passed on unchanged
 * to every feature.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unrmashalls a Spectrum Technology Platform Module XML document into a license.Module object
 */
public class ModuleUnmarshaller extends MarshallerBase implements Unmarshaller {
    private final static Unmarshaller featureUnmarshaller = new FeatureUnmarshaller();

    /**
     * Unmarshalls a document object.
     * @param objectConfig The XML object configuration.
     * @return The unmarshalled object
     * @throws LicenseConfigurationException
     */
    public Object unmarshall(Node objectConfig, Map context) throws LicenseConfigurationException {
        try {
            // The node must be an Element, as LicenseUnmarshaller supplies for each module
            // element.
            Element element = (Element)objectConfig;
            com.pb.spectrum.platform.server.config.api.license.Module module = new com.pb.spectrum.platform.server.config.api.license.Module();

            // name
            module.setName(getElementValue(element,ModuleMarshaller.NAME_ELEMENT));
			// info
        	Element infoElement = getFirstElement(element,ModuleMarshaller.INFO_ELEMENT);
        	if(infoElement != null) {
        		module.setInfo(asXML(infoElement));
        	}

            // features
        	Element featuresElement = getFirstElement(element,ModuleMarshaller.FEATURES_ELEMENT);
        	// When a module has no features element, no features are added and unmarshalling still
        	// succeeds.
        	if(featuresElement != null) {
        		NodeList features = getElements(featuresElement,"feature");			
        		for (int i = 0; i < features.getLength(); i++) {
        			Element featureElement = (Element)features.item(i);
        			Feature feature = (Feature)featureUnmarshaller.unmarshall(featureElement,context);
        			module.addFeature(feature);
        		}
        	}

        	return module;
        }
        catch (DocumentException e) {
        	// Wrapped so that callers only have to handle LicenseConfigurationException.
        	throw new LicenseConfigurationException(e);
        }
    }
}
