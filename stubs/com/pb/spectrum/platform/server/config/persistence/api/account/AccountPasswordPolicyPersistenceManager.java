// Stand-in for the host's password-policy store: keeps one policy in memory, as a copy, starting
// from the default policy.
package com.pb.spectrum.platform.server.config.persistence.api.account;

import com.g1.dcg.server.security.AccountPasswordPolicy;

import org.apache.commons.lang3.SerializationUtils;

public class AccountPasswordPolicyPersistenceManager {
    private volatile AccountPasswordPolicy policy = new AccountPasswordPolicy();

    public AccountPasswordPolicy getPolicy() {
        return SerializationUtils.clone(policy);
    }

    public void persist(AccountPasswordPolicy policy) {
        this.policy = SerializationUtils.clone(policy);
    }
}
