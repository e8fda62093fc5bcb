/*
 * A message-only subtype of ResourceConnectionConfigurationException, so callers can tell a
 * duplicate connection name from other failures.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;

public class DuplicateNameException extends ResourceConnectionConfigurationException {
    public DuplicateNameException(String message) {
        super(message);
    }
}
