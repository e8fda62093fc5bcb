/*
 * Base type of the read-only data source errors, carrying only a message, under
 * DataSourceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;

public class ReadOnlyException extends DataSourceConfigurationException {
    public ReadOnlyException(String message) {
        super(message);
    }
}
