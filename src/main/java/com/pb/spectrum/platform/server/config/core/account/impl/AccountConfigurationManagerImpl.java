/*
 * Manages user accounts and the password policy. Each write operation loads the stored account
 * from MutableUserAccountService and applies the protected-user and immutable-user rules. It
 * encrypts passwords with ColumnEncryptor, persists through the account service, and invalidates
 * the user's tokens through TokenManager when a change affects access. Permission checks, audit
 * records and transactions are declared by annotations on the operations. Password changes flow
 * from changePassword into updateAccount. The policy lives in AccountPasswordPolicyEntity, and the
 * JMX attribute setters read it, change one field and write it back through updatePasswordPolicy;
 * every collaborator is wired through the setters before use.
 */
package com.pb.spectrum.platform.server.config.core.account.impl;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.RoleConstants;
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.web.token.TokenManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountAlreadyExistsException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.account.AccountNotFoundException;
import com.pb.spectrum.platform.server.config.core.account.AccountPasswordPolicyViolationException;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=AccountConfigurationManager", description = "Account Configuration Manager")
public class AccountConfigurationManagerImpl implements AccountConfigurationManager, RoleConstants {
    private static final Log log = LogFactory.getLog(AccountConfigurationManager.class);
    private static final String OBJECT_TYPE = "Account";
    private MutableUserAccountService userAccountService;
    private AccountPasswordPolicyEntity accountPasswordPolicyEntity;
    private SpectrumPrivilegedRoles privilegedRoles;
    private SettingConfigurationManager settingConfigurationManager;
    /**
     * Names that removeAccount refuses to delete and updateAccount refuses to disable; on update
     * their roles are reset to the stored ones. A null set means no account is protected.
     */
    private Set<String> protectedUsers;
    /**
     * Names rejected by updateAccount, reported as not found by getAccount and left out of
     * getAccounts. getAccount and getAccounts read it directly, so it must be set before they are
     * called.
     */
    private Set<String> immutableUsers;
    private TokenManager tokenManager;
    private PasswordEncoder passwordEncoder;

    public AccountConfigurationManagerImpl() {
    }

    public void setUserAccountService(MutableUserAccountService accountService) {
        this.userAccountService = accountService;
    }

    public void setPrivilegedRoles(SpectrumPrivilegedRoles roles) {
        this.privilegedRoles = roles;
    }

    public void setProtectedUsers(Set<String> users) {
        this.protectedUsers = users;
    }

    public void setImmutableUsers(Set<String> immutableUsers) {
        this.immutableUsers = immutableUsers;
    }

    public void setAccountPasswordPolicyEntity(AccountPasswordPolicyEntity accountPasswordPolicyEntity) {
        this.accountPasswordPolicyEntity = accountPasswordPolicyEntity;
    }

    public void setSettingConfigurationManager(SettingConfigurationManager settingConfigurationManager) {
        this.settingConfigurationManager = settingConfigurationManager;
    }

    public void setTokenManager(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * start and stop only write a log line; they open nothing and hold no state.
     */
    @SystemMethod
    public void start() throws Exception {
        log.info("Started");
    }

    public void stop() {
        log.info("Stopped");
    }

    @Transactional
    @Override
    @PreAuthorize("hasPermission(#account.name, 'Platform.User', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#account.name", objectType = "Account", tags = {"Configuration", "Security"})
    public void addAccount(UserAccount account) throws AccountConfigurationException {
        String name = account.getName();

        UserAccount existingAccount;
        // A duplicate name is rejected before anything is encrypted or stored.
        existingAccount = this.userAccountService.getAccount(name);

        if (existingAccount != null) {
            throw new AccountAlreadyExistsException("Account already exists: " + name);
        }

        // Stored passwords are kept in ColumnEncryptor form, and the history below therefore holds
        // the same form, which changePassword decrypts when comparing.
        account.setPassword(ColumnEncryptor.getInstance().encrypt(account.getPassword()));
        if (!this.accountPasswordPolicyEntity.validate(account)) {
            throw new AccountPasswordPolicyViolationException("Account " + name + " violated password policy");
        }
        // The history starts with the initial password, so a later changePassword can reject
        // reusing it when the policy forbids matching earlier passwords.
        Set<String> passwordSet = new LinkedHashSet<>();
        passwordSet.add(account.getPassword());
        account.setPreviousPasswordSet(passwordSet);
        this.userAccountService.createAccount(account);
    }

    @Transactional
    @Override
    @PreAuthorize("hasPermission(#account.name, 'Platform.User', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#account.name", objectType = "Account", tags = {"Configuration", "Security"})
    public void updateAccount(UserAccount account) throws AccountConfigurationException {
        if (account == null) {
            throw new IllegalArgumentException("Cannot update null account");
        }
        // The stored account supplies the password to keep, the enabled state and the roles
        // compared below.
        UserAccount existingAccount = this.userAccountService.getAccount(account.getName());
        if (existingAccount == null) {
            throw new AccountConfigurationException("Account [" + account.getName() + "] doesn't exist and cannot be " +
                    "updated");
        }

        // Immutable accounts can never be updated, and that includes password changes made through
        // changePassword.
        if (isImmutableUser(account)) {
            throw new AccountConfigurationException("Cannot modify immutable account " + account.getName());
        }
        // A null password on the incoming account means keep the stored one. The flag is taken
        // before the stored password is copied in below, so the copy never counts as a change.
        boolean passwordModified = account.getPassword() != null;
        // Only a change from enabled to disabled counts; re-enabling an account does not trigger
        // token invalidation.
        boolean accountDisabled = existingAccount.isEnabled() && !account.isEnabled();
        // Computed from the caller's roles before a protected account's roles are restored below,
        // using the comparison in isModifiedRoles, where null differs from empty.
        boolean rolesModified = this.isModifiedRoles(account, existingAccount);
        // Policy validation runs only when a new password was supplied.
        if (passwordModified && !this.accountPasswordPolicyEntity.validate(account)) {
            throw new AccountPasswordPolicyViolationException("Account " + account.getName() + " violated password " +
                    "policy");
        }
        if (!passwordModified) {
            account.setPassword(existingAccount.getPassword());
        }

        // A protected account cannot be disabled, and any role change to it is dropped by copying
        // the stored roles back instead of failing.
        if (this.isProtectedUser(account)) {
            if (!account.isEnabled()) {
                throw new AccountConfigurationException("Cannot disable account " + account.getName());
            }
            // prevent roles from being modified
            account.setRoles(existingAccount.getRoles());
        } else {
            // For other accounts this comparison treats null and empty as equal. A real difference
            // goes on only if canModifyRoles returns normally; its annotation names the admin and
            // superuser roles.
            if (this.isDifferentSets(account.getRoles(), existingAccount.getRoles())) {
                if (!this.canModifyRoles()) {
                    throw new AccountConfigurationException("Cannot modify roles for user '" + account.getName() + "'");
                }
            }
        }

        this.userAccountService.updateAccount(account);
        // Tokens are invalidated only after the update is stored, and only for a new password, a
        // disable or a role change. Other edits leave the user's tokens in place.
        if (passwordModified || accountDisabled || rolesModified) {
            this.tokenManager.invalidateTokensForUser(account.getName(), "Updated User");
        }

    }

    /**
     * True when the two role sets differ as sets, ignoring order. Unlike isDifferentSets, a null
     * on one side counts as a change even against an empty set: new null with existing {} gives
     * true here but false there.
     */
    private boolean isModifiedRoles(UserAccount account, UserAccount existingAccount) {
        Set<String> newRoles = account.getRoles();
        Set<String> existingRoles = existingAccount.getRoles();
        if (newRoles == null && existingRoles == null) {
            return false;
        } else if (newRoles != null && existingRoles != null) {
            return !existingAccount.getRoles().containsAll(account.getRoles()) || !account.getRoles().containsAll
                    (existingAccount.getRoles());
        } else {
            return true;
        }
    }

    /**
     * Loads the account with clearPassword false so the encrypted password and history come back
     * intact. It checks the history when the policy forbids reuse, then saves through
     * updateAccount, which invalidates the user's tokens because the password is set.
     */
    @Override
    public void changePassword(String username, String decryptedPassword) throws AccountConfigurationException {
        UserAccount userAccount = getAccount(username, false);

        ColumnEncryptor columnEncryptor = ColumnEncryptor.getInstance();
        String encryptedPassword = columnEncryptor.encrypt(decryptedPassword);

        // The history is consulted and extended only when reuse of earlier passwords is forbidden;
        // otherwise it is left as stored.
        if (!this.accountPasswordPolicyEntity.getPasswordPolicy().isCanMatchPreviousFive()) {
            Set<String> passwordSet = userAccount.getPreviousPasswordSet();
            if (passwordSet == null) {
                passwordSet = new LinkedHashSet<>();
            }
            for (String previousPassword : passwordSet) {
                // The comparison is on plain text: each stored entry is decrypted first, so the
                // check does not depend on encryption giving the same output twice.
                if (decryptedPassword.equals(columnEncryptor.decrypt(previousPassword))) {
                    throw new AccountPasswordPolicyViolationException("Can not match with previous password");
                }
            }
            boolean updated = updatePassowrdSet(passwordSet, encryptedPassword);
            if (updated) {
                userAccount.setPreviousPasswordSet(passwordSet);
            }
        }
        userAccount.setPassword(encryptedPassword);
        updateAccount(userAccount);
    }

    /**
     * Keeps at most five entries. When five are held, the first element from the iterator is
     * dropped before adding; with a LinkedHashSet that is the oldest, so {p1..p5} plus p6 becomes
     * {p2..p6}. Returns the result of Set.add, which is false when an equal string remains in the
     * set.
     */
    public boolean updatePassowrdSet(Set<String> passwordSet, String encryptedPassword) {
        if (passwordSet.size() == 5) {
            if (passwordSet.size() > 0) {
                Iterator<String> iterator = passwordSet.iterator();
                String item = iterator.next();
                passwordSet.remove(item);
            }
        }
        return passwordSet.add(encryptedPassword);
    }

    @Transactional
    @Override
    @PreAuthorize("hasPermission(#name, 'Platform.User', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = "Account", tags = {"Configuration", "Security"})
    public void removeAccount(String name) throws AccountConfigurationException {
        // Null and blank names are rejected before any lookup; a name made only of spaces counts
        // as blank.
        if (name == null) {
            throw new AccountConfigurationException("Null account name provided for removal");
        }

        if (name.trim().equals("")) {
            throw new AccountConfigurationException("Empty account name provided for removal");
        }

        // Protected accounts raise Spring's AccessDeniedException rather than
        // AccountConfigurationException.
        if (this.isProtectedUser(name)) {
            throw new AccessDeniedException("Cannot remove " + name + " account");
        }

        // getAccount throws AccountNotFoundException for a missing or immutable name, so removal
        // of either ends here with that exception.
        UserAccount account = this.getAccount(name);
        if (account != null) {
            // The account, then its settings stored under the same name, then its tokens are
            // removed, in that order.
            this.userAccountService.removeAccount(account.getName());
            this.settingConfigurationManager.remove(account.getName());
            this.tokenManager.invalidateTokensForUser(account.getName(), "User Deleted");
        }
    }

    @PreAuthorize("hasPermission(#name, 'Platform.User', 'READ')")
    @Override
    public UserAccount getAccount(String name) throws AccountConfigurationException {
        // Defaults to clearing the password, so these callers receive the account without it.
        return this.getAccount(name, true);
    }

    @PreAuthorize("hasPermission(#name, 'Platform.User', 'READ')")
    @Override
    public UserAccount getAccount(String name, boolean clearPassword) throws AccountConfigurationException {

        try {
            UserAccount account = this.userAccountService.getAccount(name);
            // Immutable names are reported as not found, the same as a missing account, so they
            // cannot be read through this manager.
            if (isSystemAccount(name) || account == null)
                throw new AccountNotFoundException("UserAccount not found for " + name);
            if (clearPassword) {
                // Clearing sets the password to null on the returned account. With clearPassword
                // false the encrypted password is returned, and changePassword relies on that.
                account.setPassword(null);
            }
            return account;
        } catch (AccountConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new AccountConfigurationException(e);
        }
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Platform.User', 'READ')")
    public Collection<UserAccount> getAccounts() {
        // Immutable accounts are dropped here, then the PostFilter removes every account the
        // caller may not read.
        return this.userAccountService.listAccounts().stream().filter(a -> !this.immutableUsers.contains(a.getName())).collect(Collectors.toList());
    }

    @Override
    public List<UserAccount> getNonPrivilegedAccounts() throws AccountConfigurationException {
        List<UserAccount> nonPrivilegedAccounts = new ArrayList();
        for (UserAccount acct : this.getAccounts()) {
            boolean privileged = false;

            for (String role : acct.getRoles()) {
                if (this.privilegedRoles.isPrivileged(role, false)) {
                    privileged = true;
                    break;
                }
            }

            if (!privileged) {
                nonPrivilegedAccounts.add(acct);
            }
        }

        return nonPrivilegedAccounts;
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Security Configuration', 'READ')")
    public AccountPasswordPolicy getPasswordPolicy() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy();
    }

    @ManagedAttribute(description = "Minimum password length")
    public void setMinLength(int minLength) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setMinLength(minLength);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = " Minimum password length")
    public int getMinLength() throws AccountConfigurationException {
        // The JMX getters read the policy from the entity on each call; nothing is cached in this
        // class.
        return this.accountPasswordPolicyEntity.getPasswordPolicy().getMinLength();
    }

    @ManagedAttribute(description = "Password require to include a special character. Characters Allowed are !@#$%^&*")
    public void setSpecialCharacters(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setRequiresSpecialCharacters(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password require to include a special character. Characters Allowed are @$!%*?&")
    public boolean getSpecialCharacters() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isRequiresSpecialCharacters();
    }

    @ManagedAttribute(description = "Password require to include atleast one number.")
    public void setNumber(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setRequiresNumber(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password require to include atleast one number.")
    public boolean getNumber() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isRequiresNumber();
    }

    @ManagedAttribute(description = "Password require to include a lower case letter.")
    public void setLowerCaseLetter(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setRequiresLowerCaseLetter(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password require to include a lower case letter.")
    public boolean getLowerCaseLetter() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isRequiresLowerCaseLetter();
    }

    @ManagedAttribute(description = "Password require to include an upper case letter.")
    public void setUpperCaseLetter(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setRequiresUpperCaseLetter(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password require to include an upper case letter.")
    public boolean getUpperCaseLetter() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isRequiresUpperCaseLetter();
    }

    @ManagedAttribute(description = "Disable Account On FailedLogin due to wrong password after max " +
            "failed attempts.")
    public void setDisableAccountOnFailedLogin(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setDisableAccountOnFailedLogin(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Disable Account On FailedLogin due to wrong password after max " +
            "failed attempts.")
    public boolean getDisableAccountOnFailedLogin() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().getDisableAccountOnFailedLogin();
    }

    @ManagedAttribute(description = "Password may match user id.")
    public void setCanMatchUserID(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setCanMatchUserID(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password may match user id.")
    public boolean getCanMatchUserID() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().canMatchUserID();
    }

    @ManagedAttribute(description = "Password allows to include repeated characters.")
    public void setAllowRepeatedCharacters(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setAllowRepeatedCharacters(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password allows to include repeated characters.")
    public boolean isAllowRepeatedCharacters() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isAllowRepeatedCharacters();
    }

    @ManagedAttribute(description = "Password allows to match with previous five password.")
    public void setIfMatchPreviousFive(boolean flag) throws AccountConfigurationException {
        AccountPasswordPolicy passwordPolicy = this.accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setCanMatchPreviousFive(flag);
        this.updatePasswordPolicy(passwordPolicy);
    }

    @ManagedAttribute(description = "Password allows to match with previous five password.")
    public boolean getIfMatchPreviousFive() throws AccountConfigurationException {
        return this.accountPasswordPolicyEntity.getPasswordPolicy().isCanMatchPreviousFive();
    }

    @ManagedOperation(description = "Clear account cache")
    public void clearAccountCache() {
        // Delegates to the account service's clearCachedValues; nothing else in this class is
        // reset.
        this.userAccountService.clearCachedValues();
    }

    @Transactional
    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Security Configuration', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId =
            "AccountPasswordPolicy", objectType = "Account", tags = {"Configuration", "Security"})
    public void updatePasswordPolicy(AccountPasswordPolicy passwordPolicy) throws AccountConfigurationException {
        // The whole policy object is handed to the entity, so callers pass the complete policy,
        // not just the changed field.
        this.accountPasswordPolicyEntity.updatePasswordPolicy(passwordPolicy);
    }

    @Override
    public boolean isRoleAssigned(String role) {
        // Scans the accounts returned by getAccounts, so immutable accounts never count; it stops
        // at the first account holding the role.
        for (UserAccount userAccount : getAccounts()) {
            if (userAccount.getRoles().contains(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null account, or a null protected-user set, is treated as not protected.
     */
    private boolean isProtectedUser(UserAccount account) {
        return account != null ? this.isProtectedUser(account.getName()) : false;
    }

    private boolean isProtectedUser(String name) {
        return this.protectedUsers != null ? this.protectedUsers.contains(name) : false;
    }

    /**
     * A null account, or a null immutable-user set, is treated as not immutable.
     */
    private boolean isImmutableUser(UserAccount account) {
        return account != null ? this.isImmutableUser(account.getName()) : false;
    }

    private boolean isImmutableUser(String name) {
        return this.immutableUsers != null ? this.immutableUsers.contains(name) : false;
    }

    /**
     * Order-insensitive comparison where null and empty are equal: null against {} gives false,
     * null against {admin} gives true, {a,b} against {b,a} gives false.
     */
    private boolean isDifferentSets(Set set1, Set set2) {
        boolean ret = false;
        if (set1 != null && set2 != null) {
            ret = !set1.containsAll(set2) || !set2.containsAll(set1);
        } else if ((set1 != null && !set1.isEmpty()) || (set2 != null && !set2.isEmpty())) {
            ret = true;
        }
        return ret;
    }

    @PreAuthorize("hasSpecifiedRole('admin', 'superuser')")
    private boolean canModifyRoles() {
        return true;
    }

    /**
     * System accounts are exactly the immutable users, and this reads the set directly.
     */
    private boolean isSystemAccount(String name) {
        return this.immutableUsers.contains(name);
    }
}
