/*
 * A message-only subtype of DataSourceConfigurationException, letting callers tell a duplicate
 * data source name from other errors.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;

public class DuplicateNameException extends DataSourceConfigurationException {
    public DuplicateNameException(String message) {
        super(message);
    }
}
