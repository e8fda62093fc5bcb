/*
 * Turns concrete_location and ref_location XML elements into activity location objects, caching
 * each result by its id so a later request for the same id returns the same instance. unmarshall
 * is the entry point: it checks the cache, dispatches on the element name and records the result.
 * A reference location finds its target in the cache. If the target has not been read yet, it
 * searches the whole document for it and unmarshalls it first, which also caches it. A concrete
 * location may carry a stream location, built either from a url element or from separate URL
 * parts.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.DataSourceInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.RefActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.TempStreamDataSourceLocation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActivityLocationUnmarshaller extends AbstractMarshaller implements Unmarshaller<ActivityInterfaceLocation>, ActivityLocationXML
{

    /**
     * Cache of locations already built, keyed by their id attribute; it lives as long as this
     * instance, so ids are shared across every element this instance reads.
     */
    private Map<String, ActivityInterfaceLocation> locations = new HashMap<String, ActivityInterfaceLocation>();

    @Override
    public ActivityInterfaceLocation unmarshall(Node rootElement) throws MarshallerException {
        try {
            // The cache lookup comes first, so a location already built, for example as the target
            // of an earlier reference, is returned as the same object rather than rebuilt.
            String id = getStringValue(rootElement, "@id");
            ActivityInterfaceLocation location = locations.get(id);
            if (location == null) {
                if ("concrete_location".equals(rootElement.getNodeName())) {
                    location = unmarshallConcrete(rootElement);
                }
                else if ("ref_location".equals(rootElement.getNodeName())) {
                    location = unmarshallRef(rootElement);
                }
                else {
                    // This unchecked exception is not wrapped and passes straight to the caller.
                    throw new IllegalArgumentException("Unrecognized location element " + rootElement.getNodeName());
                }
                locations.put(location.getLocationId(), location);
            }

            return location;
        }
        catch (MalformedURLException e) {
            // Only URL errors from a stream location are wrapped here; MarshallerException from
            // the nested reads propagates unchanged.
            throw new MarshallerException(e);
        }
    }

    private ConcreteActivityLocation unmarshallConcrete(Node rootElement) throws MarshallerException, MalformedURLException {
        ConcreteActivityLocation location = new ConcreteActivityLocation();
        location.setLocationId(getStringValue(rootElement, "@id"));
        location.setName(getStringValue(rootElement, "@name"));
        
        DataSourceInterfaceLocation loc = null;
        Element locElement = (Element) getNode(rootElement, "stream_location");
        if (locElement != null) {
            loc = unmarshallStream(locElement);
        }
        location.setLocation(loc);
        
        return location;
    }

    private RefActivityLocation unmarshallRef(Node rootElement) throws MarshallerException {
        RefActivityLocation location = new RefActivityLocation();
        location.setLocationId(getStringValue(rootElement, "@id"));
        location.setName(getStringValue(rootElement, "@name"));
        
        String refId = getStringValue(rootElement, "@ref_id") ;
        ActivityInterfaceLocation refLoc = locations.get(refId);
        if (refLoc == null) {
            // the referenced location has not been read yet, so look it up in the document
            String XPATH = "//concrete_location[@id='"+refId+"'] | //ref_location[@id='"+refId+"']";
            // The union expression matches either element kind with the wanted id anywhere in the
            // document, since a reference may point to another reference.
            Element referencedLocElement = (Element) getNode(rootElement, XPATH);
            if (referencedLocElement == null) {
                throw new IllegalArgumentException("Cannot find referenced location with id=" + refId);
            }
            // Going through unmarshall rather than the private builders caches the target, so a
            // later element with that id reuses this object.
            refLoc = unmarshall(referencedLocElement);
        }
        location.setRef(refLoc);
        return location;
    }

    private DataSourceInterfaceLocation unmarshallStream(Element rootElement) throws MalformedURLException, MarshallerException {
        
        boolean isTemp = getBooleanValue(rootElement, "@temp", false) ;
        StreamDataSourceLocation location;
        if (isTemp) {
            // A temporary stream gets no URL, only the id set below.
            location = new TempStreamDataSourceLocation();
        }
        else {
            location = new StreamDataSourceLocation();
            
            String urlString = getStringValue(rootElement, "url");
            // A missing or whitespace-only url element falls back to building the URL from its
            // parts.
            if (urlString != null && urlString.trim().length() > 0) {
                location.setUrl(urlString);
            }
            else {
                String protocol = getStringValue(rootElement, "protocol");
                String host = getStringValue(rootElement, "host");
                // A missing port yields -1, which java.net.URL treats as the protocol's default,
                // so no port appears in the resulting text; an unknown protocol makes the URL
                // constructor throw MalformedURLException.
                int port = getIntValue(rootElement, "port", -1);
                String path = getStringValue(rootElement, "path");

                location.setUrl(new URL(protocol, host, port, path).toString());
            }
        }
        
        location.setLocationId(getStringValue(rootElement, "@id"));
        
        return location;
    }

}
