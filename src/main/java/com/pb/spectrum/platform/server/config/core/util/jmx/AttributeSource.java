package com.pb.spectrum.platform.server.config.core.util.jmx;

import java.util.List;

/**
 * Represents a source for attributes. The source knows its domain, name and description, as well as what the attributes
 * are. It allows you to set and get the attributes by key
 */
public interface AttributeSource {

    /**
     * The human-readable name of the MBean
     * @return The human-readable name of the MBean
     */
    String getName();

    /**
     * The domain of the MBean
     * @return The domain of the MBean
     */
    String getDomain();

    /**
     * Returns the description of the MBean
     * @return The description of the MBean
     */
    String getDescription();

    /**
     * Sets an attribute
     * @param key The key of the attribute
     * @param value The value to set the attribute to
     */
    void setAttribute(String key, Object value);

    /**
     * Gets an attribute
     * @param key The key of the attribute
     * @return The value of the associated attribute
     */
    Object getAttribute(String key);

    /**
     * Returns the list of attributes supported by this attribute source
     * @return the list of attributes supported by this attribute source
     */
    List<AttributeInfo> listAttributes();

}
