/*
 * Builds a process flow version definition from its XML document. The byte-array entry point
 * parses the bytes into a DOM document and hands it to unmarshall. unmarshall reads the header
 * values, then the activities, then the transitions, properties and notifications. Activities are
 * read before transitions because the transition unmarshaller receives a map of the parsed
 * activities keyed by activity id. The persistence manager is asked for a stored definition with
 * the same name, and dates go through a two-format parser that returns null instead of failing.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.cdq.util.xml.MarshallerException;
import com.g1.cdq.util.xml.Unmarshaller;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.DefinitionPropertyBuilder;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.NotificationDefinitionUnmarshaller;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ProcessFlowPersistenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Unmarshaller for Process Flow XML 
 * 
 *
 */
public class ProcessFlowUnmarshaller extends AbstractMarshaller implements Unmarshaller<ProcessFlowVersionDefinition>, ProcessFlowXML {

    private static final Log log = LogFactory.getLog(ProcessFlowUnmarshaller.class);
	
    /**
     * Reused across calls to turn the properties element into a name-to-value map.
     */
    private DefinitionPropertyBuilder definitionPropertyBuilder = new DefinitionPropertyBuilder();
    

    /**
     * Must be set before unmarshall runs, which dereferences it without a null check.
     */
    private ProcessFlowPersistenceManager processFlowPersistenceManager;
    public void setProcessFlowPersistenceManager(
			ProcessFlowPersistenceManager processFlowPersistenceManager) {
		this.processFlowPersistenceManager = processFlowPersistenceManager;
	}


	/**
     * Unmarshall a process flow 
     * 
     * @param processFlowXML XML definition
     * @return Process flow definition object 
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws MarshallerException
     */
    public ProcessFlowVersionDefinition unmarshal(byte[] processFlowXML) throws ParserConfigurationException, SAXException, IOException, MarshallerException {
        // The whole byte array is parsed into a Document, which is the node type unmarshall
        // expects.
        Document document = XMLUtil.createDocument(new ByteArrayInputStream(processFlowXML));
        return unmarshall(document);
    }

    @Override
    public ProcessFlowVersionDefinition unmarshall(Node rootNode) throws MarshallerException {
        ProcessFlowVersionDefinition pflow = new ProcessFlowVersionDefinition();
        
        // rootNode must be a Document, not an Element, or this cast throws ClassCastException; the
        // reads below are relative to its document element.
        Element rootElement = ((Document)rootNode).getDocumentElement();

        // The schema version is only logged; it does not change how the rest is read.
        String schemaVersion = getNodeValue(rootElement, "@schema_version");
        if(log.isDebugEnabled()) {
            log.debug("Process Flow schemaVersion=" + schemaVersion);
        }

        // The id attribute holds the process flow name, null when absent.
        String processFlowName = getNodeValue(rootElement, "@id", null);
        ProcessFlowDefinition processFlowDefinition = processFlowPersistenceManager.load(processFlowName);
        if (processFlowDefinition == null) {
        	// When nothing is stored under that name, a fresh definition with a random UUID and
        	// the same name is made, so the name below always comes from a definition object.
        	processFlowDefinition = new ProcessFlowDefinition(UUID.randomUUID().toString(), processFlowName);
        }
        
        pflow.setName(processFlowDefinition.getName());
        pflow.setCreatedBy(getNodeValue(rootElement, "created_by", null));
        // A missing or unparsable date element leaves the date null rather than failing the
        // import.
        pflow.setCreatedDate(getDate(rootElement, "created_date"));
        pflow.setLastModifiedBy(getNodeValue(rootElement, "last_modified_by", null));
        pflow.setLastModifiedDate(getDate(rootElement, "last_modified_date"));
        
        // A new location unmarshaller per call keeps its id cache limited to this document.
        ActivityUnmarshaller activityUnmarshaller = new ActivityUnmarshaller(new ActivityLocationUnmarshaller());
        List<ProcessFlowActivityDefinition> activities = getActivities(rootElement, activityUnmarshaller);
        
        // put it in a Map to connect with Transitions
        Map<String, ProcessFlowActivityDefinition> activityMap = new HashMap<String, ProcessFlowActivityDefinition>();
        for (ProcessFlowActivityDefinition activity: activities) {
        	// A later activity with a duplicate id replaces the earlier one in this map, though
        	// both stay in the activities list.
        	activityMap.put(activity.getActivityId(), activity);
        }
        
        TransitionUnmarshaller transitionUnmarshaller = new TransitionUnmarshaller(activityMap);
        
        pflow.setActivities(activities);
        List<ProcessFlowTransitionDefinition> transitions = getTransitions(rootElement, transitionUnmarshaller);
        pflow.setTransitions(transitions);
        pflow.setProperties(getProperties(rootElement));
        pflow.setNotifications(getNotifications(rootElement));
        
        return pflow;
    }

    private List<ProcessFlowActivityDefinition> getActivities(Node rootElement, ActivityUnmarshaller activityUnmarshaller) throws MarshallerException {
    	List<ProcessFlowActivityDefinition> activities = new ArrayList<ProcessFlowActivityDefinition>();
    	// A missing activities element yields an empty list, not null.
    	Element activitiesElement = (Element) getNode(rootElement, "activities");
        if (activitiesElement != null) {
            NodeList nodeList = getNodes(activitiesElement, "activity");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element node = (Element) nodeList.item(i);
                activities.add(activityUnmarshaller.unmarshall(node));
            }
        }
        return activities;
    }

    private List<ProcessFlowTransitionDefinition> getTransitions(Node rootElement, TransitionUnmarshaller transitionUnmarshaller) throws MarshallerException {
    	List<ProcessFlowTransitionDefinition> transitions = new ArrayList<ProcessFlowTransitionDefinition>();
    	Element transitionsElement = (Element) getNode(rootElement, "transitions");
        if (transitionsElement != null) {
            NodeList nodeList = getNodes(transitionsElement, "transition");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element node = (Element) nodeList.item(i);
                transitions.add(transitionUnmarshaller.unmarshall(node));
            }
        }
        return transitions;
    }

    private List<NotificationDefinition> getNotifications(Node rootElement) throws MarshallerException {
    	// A fresh notification unmarshaller is created on each call.
    	NotificationDefinitionUnmarshaller notificationUnmarshaller = new NotificationDefinitionUnmarshaller();
    	List<NotificationDefinition> notifications = new ArrayList<NotificationDefinition>();
    	Element notificationsElement = (Element) getNode(rootElement, "notifications");
        if (notificationsElement != null) {
            NodeList nodeList = getNodes(notificationsElement, "notification");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element node = (Element) nodeList.item(i);
                notifications.add(notificationUnmarshaller.unmarshall(node));
            }
        }
        return notifications;
    }

    private Map<String, String> getProperties(Node rootElement) throws MarshallerException {
        Map<String, String> props = null;
        Element propertiesElement = (Element) getNode(rootElement, "properties");
        if (propertiesElement != null) { 
            props = definitionPropertyBuilder.getProperties(propertiesElement);
        }
        // An absent properties element, or a null result from the builder, becomes an immutable
        // empty map, so callers never receive null.
        return (props != null) ? props : Collections.<String, String>emptyMap();
    }

    private Date getDate(Node element, String elementName) throws MarshallerException {
         Date date = null;
         // The parser is called only for a non-null string; otherwise the date stays null.
         String dateStr = getStringValue(element, elementName);
         if (dateStr != null) {
             date = getParsedDate(dateStr);
         }

         return date;
    }
    
    
    /**
     * Convert from string into date - TODO Should use localization doing this.
     * 
     * @param dateStr date text
     * @return parsed date, or null if neither format matches
     */
	protected Date getParsedDate(String dateStr){
		// The locale format is tried first, then FALLBACK_DATE_FORMAT. NumberFormatException is caught
		// too, so malformed numbers also fall through to the second format.
		try {
            // DATE_FORMAT is a shared static instance, and DateFormat keeps parse state
            // internally, so each call parses with a clone to avoid interfering with concurrent
            // parses. Its pattern follows the default locale's short date and time style.
            return ((DateFormat) DATE_FORMAT.clone()).parse(dateStr);
        } catch (ParseException | NumberFormatException e) {
            // The first failure is only logged at debug level before the fallback is tried.
            log.debug("date format in process flow import [" + dateStr +"]");
            try{
            	// The fallback pattern expects a month, a two-digit day, a two-digit year, a
            	// 12-hour time and an AM/PM marker; it is cloned for the same reason as above.
            	return ((DateFormat) FALLBACK_DATE_FORMAT.clone()).parse(dateStr);
            } catch (ParseException ex){
            	log.warn("Invalid date format specified in process flow import" 
            			+" ["+dateStr+"]. Tried both formats");
            	return null;
            }
        }
	}

}
