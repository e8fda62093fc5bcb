/*
 * A message-only subtype of DataSourceConfigurationException, letting callers tell a driver
 * reference problem from other data source errors.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;

public class DriverReferenceException extends DataSourceConfigurationException {
    public DriverReferenceException(String message) {
        super(message);
    }
}
