/*
 * A message-only subtype of AccountConfigurationException that lets callers catch the not-found
 * case on its own.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountNotFoundException extends AccountConfigurationException {
    public AccountNotFoundException(String message) {
        super(message);
    }
}
