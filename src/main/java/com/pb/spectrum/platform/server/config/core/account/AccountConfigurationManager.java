/*
 * Declares the account operations beyond AccountConfigurationProvider: removal, lookup with or
 * without the password, listing non-privileged accounts, reading and updating the password policy,
 * and checking whether any account holds a role. Every method except isRoleAssigned reports
 * failures as AccountConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;

import java.util.Collection;

public interface AccountConfigurationManager extends AccountConfigurationProvider {
    /**
     * ACL object types that the implementation passes to its hasPermission and
     * hasDefaultPermission checks.
     */
    String USER_ACL_TYPE = "Platform.User";
    String SECURITY_CONFIG_ACL_TYPE = "Platform.System Security Configuration";

    void removeAccount(String name) throws AccountConfigurationException;

    UserAccount getAccount(String name, boolean clearPassword) throws AccountConfigurationException;

    Collection<UserAccount> getNonPrivilegedAccounts() throws AccountConfigurationException;

    AccountPasswordPolicy getPasswordPolicy() throws AccountConfigurationException;

    void updatePasswordPolicy(AccountPasswordPolicy passwordPolicy) throws AccountConfigurationException;

    boolean isRoleAssigned(String role);
}
