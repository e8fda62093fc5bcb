/*
 * A message-only subtype of AccountConfigurationException that lets callers catch a password
 * policy violation apart from other account errors.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

public class AccountPasswordPolicyViolationException extends AccountConfigurationException {
    public AccountPasswordPolicyViolationException(String message) {
        super(message);
    }
}
