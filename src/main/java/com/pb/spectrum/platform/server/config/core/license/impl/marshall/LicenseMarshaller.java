/*
 * Turns a License into license XML text: the public entry point creates an empty DOM document,
 * fills it through marshall(Object, Node) and serializes it with asXML. Top-level fields become
 * child elements of a versioned root, and optional fields are written only when they are set. The
 * embedded info XML is parsed and its nodes are copied in. Each module is handed to a shared
 * ModuleMarshaller, while the restrictions gathered from every module's feature modes go, each
 * once, into a separate restrictions element through the RestrictionMarshaller.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Marshalls a Spectrum Technology Platform license object
 */
public class LicenseMarshaller extends MarshallerBase implements Marshaller {
    /**
     * Element and attribute names shared with LicenseUnmarshaller, which reads the XML back using
     * these same constants.
     */
    public static final String ROOT_ELEMENT = "license";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NAME_ELEMENT = "name";
    public static final String CREATION_DATE_ELEMENT = "creation_date";
    public static final String VERSION_ELEMENT = "version";
    public static final String OS_TYPE_ELEMENT = "os_type";
    public static final String HOST_NAME_ELEMENT = "host_name";
    public static final String CPU_LIMIT_ELEMENT = "cpu_limit";
    public static final String INFO_ELEMENT = "info";
    public static final String MODULES_ELEMENT = "modules";
    public static final String RESTRICTIONS_ELEMENT = "restrictions";

    /**
     * Held statically, so these marshallers are shared by every LicenseMarshaller instance.
     */
    private static Marshaller moduleMarshaller = new ModuleMarshaller();
    private static Marshaller restrictionMarshaller = new RestrictionMarshaller();

    private static final Log log = LogFactory.getLog(LicenseMarshaller.class);

    /**
     * Marshalls an object to XML.
     * @param config The configuration object to marshall
     * @return The XML as a string
     */
    public String marshall(
            License config) throws LicenseMarshallException {
        // Any failure, from building the parser to serializing the result, is rethrown as
        // LicenseMarshallException, so callers handle one exception type.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();

            marshall(config, document);
            return asXML(document);
        }
        catch (Exception e) {
            throw new LicenseMarshallException(e);
        }
    }

    /**
     * Marshalls an object to XML.
     * @param object object to marshall
     * @param parent The parent element to marshall to.
     */
    public void marshall(Object object, Node parent)
            throws LicenseMarshallException {
        assert(object instanceof License);
        License license = (License)object;
        // The parent must be a Document, because the root element is added directly to it; passing
        // an Element fails here with ClassCastException.
        Document document = (Document)parent;

        // root element
        Element rootElement = addElement(document,ROOT_ELEMENT);
        // The root always carries the current format version, whatever version the license object
        // holds.
        rootElement.setAttribute(VERSION_ATTRIBUTE,License.LICENSE_VERSION);

        // name
        addElement(rootElement,NAME_ELEMENT,license.getName());
        
        // creation-date
        addElement(rootElement,CREATION_DATE_ELEMENT,license.getCreationDate());

        // version
        if(license.getVersion() != null) {
            addElement(rootElement,VERSION_ELEMENT,license.getVersion());
        }
        else {
        	// A license without a version is written with the current format version, so the
        	// version element is never missing.
        	addElement(rootElement, VERSION_ELEMENT, License.LICENSE_VERSION);
        }

        // os_type
        if(license.getOsType() != null && !license.getOsType().equals("")) {
        	addElement(rootElement,OS_TYPE_ELEMENT,license.getOsType());
        }

        // host_name
        if(license.getHostName() != null && !license.getHostName().equals("")) {
        	addElement(rootElement,HOST_NAME_ELEMENT,license.getHostName());
        }

        // cpu_limit
        if(license.getCpuLimit() > -1) {
        	addElement(rootElement,CPU_LIMIT_ELEMENT,Integer.toString(license.getCpuLimit()));
        }
        
        // info
        if(license.getInfo() != null) {
        	try {
    			// The info string must be well-formed XML, or a DocumentException is raised. Only
    			// the nodes that getElements returns under its top element are copied into the new
    			// info element. Each one is cloned and adopted because nodes that belong to the
    			// parsed document cannot be appended to this document as they are.
    			Document infoDoc = parseXML(license.getInfo());
    			Element infoElement = addElement(rootElement,INFO_ELEMENT,null);
    			NodeList nl = getElements(infoDoc.getDocumentElement());
    			for (int i = 0; i < nl.getLength(); i++) {
    				Node child = nl.item(i);
    				Node clone = child.cloneNode(true);
    				infoElement.getOwnerDocument().adoptNode(clone);
    				infoElement.appendChild(clone);
    			}
    		} catch (DocumentException e) {
    			throw new LicenseMarshallException(e);
    		}
        }
        
        List<Module> modules = license.getModules();
        // With no module list, neither modules nor restrictions is written; with an empty list,
        // both elements are written empty.
        if(modules != null) {
	        
	        // modules
        	Element modulesElement = addElement(rootElement,MODULES_ELEMENT,null);
        	// restrictions
        	Element restrictionsElement = addElement(rootElement,RESTRICTIONS_ELEMENT,null);      	
	        for (Module module : license.getModules()) {
	            moduleMarshaller.marshall(module,modulesElement);
	        }
	        // Restrictions are written after the modules and apart from them, in their own
	        // element, so a restriction shared by several modes appears only once.
	        marshallRestrictions(modules, restrictionsElement);
        }
    }
    
    @SuppressWarnings("rawtypes")
	private void marshallRestrictions(List<com.pb.spectrum.platform.server.config.api.license.Module> modules, Element restrictionsParent) throws LicenseMarshallException {
    	// The set drops a restriction that equals one already collected, by its equals and
    	// hashCode, so a restriction referenced from several modes is marshalled once. The
    	// iteration order of a HashSet is unspecified, so the order of restrictions in the output
    	// can differ from run to run.
    	HashSet<Restriction> restrictions = new HashSet<Restriction>();
    	
    	for(Module module : modules) {    		
    		List<Feature> features = module.getFeatures();
    		// Modules without a feature list and modes without restrictions add nothing and are
    		// skipped.
    		if(features != null) {
    			for(Feature feature : features) {
    				for(Mode mode : feature.getModes()) {
    					List<Restriction> featureRestrictions = mode.getRestrictions();
    					if(featureRestrictions != null) {
    						for(Restriction r : featureRestrictions) {
    							restrictions.add(r);
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	for(Restriction r : restrictions) {
    		if(log.isDebugEnabled()) {
    			log.debug("Marshalling restriction: " + r);
    		}
    		restrictionMarshaller.marshall(r,restrictionsParent);
    	}
    }
}
