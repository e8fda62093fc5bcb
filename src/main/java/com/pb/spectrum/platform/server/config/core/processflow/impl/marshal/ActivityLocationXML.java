package com.pb.spectrum.platform.server.config.core.processflow.impl.marshal;

/**
 * Names in the XML of an activity's locations.
 */
public interface ActivityLocationXML extends BaseXML {
    String CONCRETE_LOCATION = "concrete_location";
    String REF_LOCATION = "ref_location";
    String REF_ID = "ref_id";
    String STREAM_LOCATION = "stream_location";
    /**
     * A stream location marked with TEMP=true has no URL element.
     */
    String TEMP = "temp";
    String URL = "url";
}
