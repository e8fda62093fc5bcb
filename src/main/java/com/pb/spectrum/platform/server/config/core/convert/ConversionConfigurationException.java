package com.pb.spectrum.platform.server.config.core.convert;

/**
 * A conversion setting that cannot be applied, or a conversion that cannot be made.
 */
public class ConversionConfigurationException extends Exception {

    public ConversionConfigurationException(String message) {
        super(message);
    }

    /**
     * With only a cause, Throwable takes the message from the cause's toString.
     */
    public ConversionConfigurationException(Throwable cause) {
        super(cause);
    }
}
