/*
 * Writes one Module as a module element under a given parent element: its name, an optional info
 * block copied from the module's info XML string, and a features element filled with each feature
 * by a shared FeatureMarshaller. LicenseMarshaller calls it once per module, passing its modules
 * element as the parent.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.Module;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Marshalls a Spectrum Technology Platform license module object
 */
public class ModuleMarshaller extends MarshallerBase implements Marshaller {

	public static final String ROOT_ELEMENT = "module";
    public static final String NAME_ELEMENT = "name";
    public static final String INFO_ELEMENT = "info";
    public static final String FEATURES_ELEMENT = "features";
    
    
    /**
     * Held statically, so this marshaller is shared by every ModuleMarshaller instance.
     */
    private static Marshaller featureMarshaller = new FeatureMarshaller();

    /**
     * Constructor
     */
    public ModuleMarshaller() {
    }

    /**
     * Marshalls an object to XML.
     * @param object object to marshall
     * @param parent The parent element to marshall to.
     */
    public void marshall(Object object, Node parent) throws LicenseMarshallException {
        assert(object instanceof Module);
        // The parent must be an Element here, unlike in LicenseMarshaller, where the parent is the
        // Document itself.
        Element parentElement = (Element)parent;
        Module module = (Module)object;
        
        // root element
        Element rootElement = addElement(parentElement,ROOT_ELEMENT,null);

        // name
        addElement(rootElement,NAME_ELEMENT,module.getName());
        
        // info
        if(module.getInfo() != null) {
        	try {
        		// As in LicenseMarshaller, the info string is parsed, and the nodes under its top
        		// element are cloned and adopted, since nodes from another document cannot be
        		// appended directly.
        		Document infoDoc = parseXML(module.getInfo());
        		Element infoElement = addElement(rootElement,INFO_ELEMENT,null);
	    		NodeList nl = getElements(infoDoc.getDocumentElement());
	    		for (int i = 0; i < nl.getLength(); i++) {
	    			Node child = nl.item(i);
	    			Node clone = child.cloneNode(true);
	    			infoElement.getOwnerDocument().adoptNode(clone);
	    			infoElement.appendChild(clone);
	    		}
        	}
        	catch (DocumentException e) {
        		throw new LicenseMarshallException(e);
        	}
        }
        // features
        List features = module.getFeatures();
        // The features element is written even when the feature list is empty, so it is present
        // for every marshalled module.
        Element featuresElement = addElement(rootElement,FEATURES_ELEMENT,null);
        for (Iterator featureIterator = features.iterator(); featureIterator.hasNext();) {
            Feature feature = (Feature)featureIterator.next();
            featureMarshaller.marshall(feature,featuresElement);
        }       
        
    }
}
