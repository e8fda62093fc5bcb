/*
 * Holds the element and attribute names shared by the export writer and the process-flow readers,
 * so both sides of the format agree.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

/**
 * Names in the XML of an exported process flow (the locations of an activity are in
 * {@link ActivityLocationXML}).
 */
public interface ProcessFlowXML extends BaseXML {
    /**
     * Root of an export; the process-flow element sits inside it.
     */
    String IMPORTED_PROCESS_FLOW = "imported_processflow";
    String EXPOSED = "exposed";
    String PROCESS_FLOW = "processflow";
    String SCHEMA_VERSION = "schema_version";
    String CREATED_BY = "created_by";
    String CREATED_DATE = "created_date";
    String LAST_MODIFIED_BY = "last_modified_by";
    String LAST_MODIFIED_DATE = "last_modified_date";
    String ACTIVITIES = "activities";
    String ACTIVITY = "activity";
    String TYPE = "type";
    String LABEL = "label";
    String INPUTS = "inputs";
    String OUTPUTS = "outputs";
    String TRANSITIONS = "transitions";
    String TRANSITION = "transition";
    String FROM = "from";
    String TO = "to";
    String PROPERTIES = "properties";
    String NOTIFICATIONS = "notifications";
    String NOTIFICATION = "notification";
    /**
     * Root of a run-options document, separate from an export.
     */
    String OPTIONS = "processflow_options";
}
