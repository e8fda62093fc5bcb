/*
 * A message-only subtype of ResourceConnectionConfigurationException that lets callers tell an
 * attempt on a read-only connection from other failures.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;

public class ReadOnlyResourceConnectionException extends ResourceConnectionConfigurationException {
    public ReadOnlyResourceConnectionException(String message) {
        super(message);
    }
}
