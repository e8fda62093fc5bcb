/*
 * A message-only subtype of AccountConfigurationException, so callers can catch the already-exists
 * case apart from other account errors.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountAlreadyExistsException extends AccountConfigurationException {
    public AccountAlreadyExistsException(String message) {
        super(message);
    }
}
