package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import org.w3c.dom.Node;

/**
 * Writes one licence object as XML under a parent node.
 */
public interface Marshaller {

    /**
     * Both marshallers here cast both arguments; wrong types give ClassCastException.
     */
    void marshall(Object object, Node parent) throws LicenseMarshallException;
}
