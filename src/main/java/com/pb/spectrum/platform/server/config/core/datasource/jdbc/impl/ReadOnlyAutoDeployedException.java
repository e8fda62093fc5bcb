/*
 * Extends ReadOnlyException, so any catch of ReadOnlyException also catches this case.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

public class ReadOnlyAutoDeployedException extends ReadOnlyException {
    public ReadOnlyAutoDeployedException(String message) {
        super(message);
    }
}
