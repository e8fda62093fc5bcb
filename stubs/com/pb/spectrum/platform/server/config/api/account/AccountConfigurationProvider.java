// Stand-in for the host's account configuration API.
package com.pb.spectrum.platform.server.config.api.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.Collection;

public interface AccountConfigurationProvider {
    void addAccount(UserAccount account) throws AccountConfigurationException;

    void updateAccount(UserAccount account) throws AccountConfigurationException;

    void changePassword(String username, String decryptedPassword) throws AccountConfigurationException;

    UserAccount getAccount(String name) throws AccountConfigurationException;

    Collection<UserAccount> getAccounts() throws AccountConfigurationException;
}
