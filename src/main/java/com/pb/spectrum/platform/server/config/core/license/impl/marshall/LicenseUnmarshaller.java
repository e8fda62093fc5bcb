/*
 * Rebuilds a License from a parsed license XML document, reading each element named by
 * LicenseMarshaller's constants. Restrictions are read first into a map keyed by restriction id.
 * That map is stored in the shared context under "restrictionMap" before any module is read, so
 * the unmarshallers that receive the same context can reach it. Each module element is then turned
 * into a Module by ModuleUnmarshaller and added to the license.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unrmashalls a Spectrum Technology Platform license XML document
 */
public class LicenseUnmarshaller extends AbstractLicenseUnmarshaller {

    /**
     * Classpath location of the XSD that describes the license format, returned by getSchemaPath.
     */
    private final static String SCHEMA_PATH = "com/pb/spectrum/platform/server/config/core/license/license.xsd";

    private final Unmarshaller moduleUnmarshaller;
    private final Unmarshaller restrictionUnmarshaller;

    /**
     * Constructor
     */
    public LicenseUnmarshaller(Document configuration) throws LicenseConfigurationException {
        super(configuration);
        this.moduleUnmarshaller = new ModuleUnmarshaller();
        this.restrictionUnmarshaller = new RestrictionUnmarshaller();
    }

    /**
     * Unmarshalls a document object.
     * @param objectConfig The XML object configuration.
     * @return The unmarshalled object
     * @throws LicenseConfigurationException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Object unmarshall(Node objectConfig, Map context) throws LicenseConfigurationException {
        try {
			License license = new License();
            // The node must be a Document; passing an Element fails this cast.
            Document configuration = (Document)objectConfig;
			Element rootElement = configuration.getDocumentElement();
        
            // name
            license.setName(getElementValue(rootElement,LicenseMarshaller.NAME_ELEMENT));            
            
            // creation-date
            license.setCreationDate(getElementValue(rootElement,LicenseMarshaller.CREATION_DATE_ELEMENT));            

            // version
            license.setVersion(getElementValue(rootElement,LicenseMarshaller.VERSION_ELEMENT));
        
            // os_type
            String osType = getElementValue(rootElement,LicenseMarshaller.OS_TYPE_ELEMENT);
            // An empty os_type or host_name is treated like a missing one and is not set, which
            // matches how the marshaller leaves both out.
            if(osType != null && !osType.equals("")) {
            	license.setOsType(osType);
            }

            // host_name
            String hostName = getElementValue(rootElement,LicenseMarshaller.HOST_NAME_ELEMENT);
            if(hostName != null && !hostName.equals("")) {
            	license.setHostName(hostName);
            }

            // cpu_limit
            license.setCpuLimit(getElementIntegerValue(rootElement,LicenseMarshaller.CPU_LIMIT_ELEMENT,-1));
            
            // info
        	Element infoElement = getFirstElement(rootElement,LicenseMarshaller.INFO_ELEMENT);
        	if(infoElement != null) {
        		// The info element is kept as XML text; when marshalling, that text is parsed
        		// again and the nodes under its top element are copied.
        		license.setInfo(asXML(infoElement));
        	}
            
        	// restrictions
        	Map restrictionMap = unmarshallRestrictions(rootElement,context);
        	context.put("restrictionMap", restrictionMap);

        	// modules
        	Element modulesElement = getFirstElement(rootElement,LicenseMarshaller.MODULES_ELEMENT);	
        	if(modulesElement != null) {
        		NodeList modules = getElements(modulesElement,"module");			
        		// Each module element is unmarshalled with the same context and added to the
        		// license in the order the node list returns it.
        		for (int i = 0; i < modules.getLength(); i++) {
        			Element moduleElement = (Element)modules.item(i);
        			com.pb.spectrum.platform.server.config.api.license.Module module = (com.pb.spectrum.platform.server.config.api.license.Module)moduleUnmarshaller.unmarshall(moduleElement, context);
        			license.addModule(module);
        		}
        	}

            return license;
        }
        catch(DocumentException e) {
            // Parse and lookup failures surface as LicenseConfigurationException; a
            // ClassCastException from an unexpected node type is not caught here.
            throw new LicenseConfigurationException(e);
        }
    }
    
    private Map unmarshallRestrictions(Element rootElement, Map context) throws LicenseConfigurationException {
    	// An absent restrictions element gives an empty map. Every node returned under
    	// restrictions is cast to Element and unmarshalled as a restriction. When two restrictions
    	// share an id, the later one replaces the earlier in the map.
    	HashMap restrictions = new HashMap();
    	Element restrictionsElement = getFirstElement(rootElement,LicenseMarshaller.RESTRICTIONS_ELEMENT);
    	if(restrictionsElement != null) {
    		NodeList restrictionNodes = getElements(restrictionsElement);
    		for (int i = 0; i < restrictionNodes.getLength(); i++) {
				Element restrictionElement = (Element)restrictionNodes.item(i);
				Restriction restriction = (Restriction)restrictionUnmarshaller.unmarshall(restrictionElement, context);
				restrictions.put(restriction.getId(), restriction);
			}
    	}
    	return restrictions;
    }

	/**
	 * Returns the schema path
	 * @return The schema path
	 */
	public String getSchemaPath() {
		return SCHEMA_PATH;
	}
}
