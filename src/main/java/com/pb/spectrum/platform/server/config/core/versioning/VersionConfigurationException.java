package com.pb.spectrum.platform.server.config.core.versioning;

/**
 * A version operation that cannot be carried out.
 */
public class VersionConfigurationException extends Exception
{
    /**
     * Holds a message only, with no cause.
     */
    public VersionConfigurationException(String message)
    {
        super(message);
    }
}
