/*
 * Signals, as a file server configuration error, that a name is already taken.
 */
package com.pb.spectrum.platform.server.config.core.fileserver.impl;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;

public class DuplicateNameException extends FileServerConfigurationException {
    public DuplicateNameException(String message) {
        super(message);
    }
}
