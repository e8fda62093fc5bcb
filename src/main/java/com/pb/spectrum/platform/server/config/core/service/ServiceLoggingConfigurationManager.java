package com.pb.spectrum.platform.server.config.core.service;

import java.util.Date;

/**
 * Interface to service logging configuration.
 *
 */
public interface ServiceLoggingConfigurationManager {

    /**
     * Access-control type name under which permissions on service logging configuration are
     * checked.
     */
    public static final String SERVICELOGGING_CONFIG_ACL_TYPE = "Platform.System Service Logging Configuration";

    /**
     * Clears the service logging configuration
     *
     * @param olderThanDate Only clear logging configuration that is older than this date.
     */
    void clear(Date olderThanDate);

    /**
     * Enable or disable service logging
     */
    void setEnabled(boolean enabled);


    /**
     * Reports whether service logging is currently enabled.
     */
    boolean isEnabled();
}
