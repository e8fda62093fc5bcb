// Stand-in for the host's account store: in memory, keyed by name, storing and handing out copies.
package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class MutableUserAccountService {
    private final Map<String, UserAccount> accounts = new ConcurrentHashMap<>();

    /** The account, or null when there is none of that name. */
    public UserAccount getAccount(String name) {
        UserAccount account = name == null ? null : accounts.get(name);
        return account == null ? null : SerializationUtils.clone(account);
    }

    public void createAccount(UserAccount account) {
        if (accounts.putIfAbsent(account.getName(), SerializationUtils.clone(account)) != null) {
            throw new IllegalStateException("Account exists: " + account.getName());
        }
    }

    /** Stores the account as given; a null password is stored as none. */
    public void updateAccount(UserAccount account) {
        if (accounts.replace(account.getName(), SerializationUtils.clone(account)) == null) {
            throw new IllegalStateException("No account " + account.getName());
        }
    }

    public void removeAccount(String name) {
        accounts.remove(name);
    }

    public Collection<UserAccount> listAccounts() {
        return accounts.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    /** Nothing is cached in front of this in-memory store. */
    public void clearCachedValues() {
    }
}
