// Stand-in for the host's account configuration API exception.
package com.pb.spectrum.platform.server.config.api.account;

public class AccountConfigurationException extends Exception {
    public AccountConfigurationException(String message) {
        super(message);
    }

    public AccountConfigurationException(Throwable cause) {
        super(cause);
    }
}
