package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Reads one licence object from its XML; the context carries what the parts read earlier left for
 * the later ones.
 */
public interface Unmarshaller {

    /**
     * The context is shared between calls, so whatever one unmarshaller looks up must be put in
     * before it runs.
     */
    @SuppressWarnings("rawtypes")
    Object unmarshall(Node objectConfig, Map context) throws LicenseConfigurationException;
}
