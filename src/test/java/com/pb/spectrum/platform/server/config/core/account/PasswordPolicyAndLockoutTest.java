/*
 * Checks how the account manager applies its password policy when accounts are added, and how
 * login failures reported to the login monitor disable accounts. The policy lives in the shared
 * context, so each test edits it through getPasswordPolicy and updatePasswordPolicy, or over JMX.
 * The after-each hook puts a fresh default policy back so that no change leaks into later tests.
 * Audit entries are also shared, so lockout counts are taken as differences from a count read
 * before the logins.
 */
package com.pb.spectrum.platform.server.config.core.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.LoginMonitor;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.lang.management.ManagementFactory;
import java.util.Set;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PasswordPolicyAndLockoutTest {
    private final AccountConfigurationManager accounts = ServerContext.bean("accountConfigurationManager", AccountConfigurationManager.class);
    private final MutableUserAccountService store = ServerContext.bean("userAccountService", MutableUserAccountService.class);
    private final LoginMonitor loginMonitor = ServerContext.bean("loginMonitor", LoginMonitor.class);
    private final AuditLogger auditLogger = ServerContext.bean("auditLogger", AuditLogger.class);

    @AfterEach
    void restoreDefaultPolicy() throws Exception {
        accounts.updatePasswordPolicy(new AccountPasswordPolicy());
    }

    private static UserAccount account(String name, String password) {
        return new UserAccount(name, password, "desc", null, true, Set.of("user"));
    }

    /**
     * Counts the audit entries whose message equals the text exactly. Compare the result against a
     * count taken earlier, since entries from other tests remain in the log.
     */
    private long audited(String message) {
        return auditLogger.getEntries().stream().filter(e -> message.equals(e.message)).count();
    }

    @Test
    void savedPolicyRebuildsItsRuleAndRefusesWeakPasswords() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The manager is registered on the platform MBean server under this name. Writing its
        // attributes must update the live policy and rebuild the complex rule, which then holds a
        // digit pattern.
        ObjectName name = new ObjectName("com.pb.spectrum.platform.configuration:manager=AccountConfigurationManager");
        server.setAttribute(name, new Attribute("MinLength", 12));
        server.setAttribute(name, new Attribute("Number", true));
        assertEquals(12, accounts.getPasswordPolicy().getMinLength());
        assertTrue(accounts.getPasswordPolicy().getComplexValidationRule().contains("\\d"));

        // Short1! has 7 characters against a minimum of 12. The next password is long enough but
        // has no digit. Has1DigitLong passes both checks, with 13 characters and one digit.
        AccountPasswordPolicyViolationException refused = assertThrows(AccountPasswordPolicyViolationException.class,
                () -> accounts.addAccount(account("hank", "Short1!")));
        assertEquals("Account hank violated password policy", refused.getMessage());
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.addAccount(account("hank", "NoDigitsAtAll!")));
        accounts.addAccount(account("hank", "Has1DigitLong"));
    }

    @Test
    void ruleFlagsAndUserIdAreEnforced() throws Exception {
        AccountPasswordPolicy policy = accounts.getPasswordPolicy();
        policy.setAllowRepeatedCharacters(false);
        policy.setRequiresUpperCaseLetter(true);
        accounts.updatePasswordPolicy(policy);
        // Baallpoint repeats a and l, and baseline1 lacks an upper-case letter. Neither refused
        // attempt creates ivy, or the later add would fail as a duplicate.
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.addAccount(account("ivy", "Baallpoint")));
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.addAccount(account("ivy", "baseline1")));
        accounts.addAccount(account("ivy", "Baseline1"));
        // A password equal to the account name is refused, and so is a null password.
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.addAccount(account("Userid123", "Userid123")));
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.addAccount(account("jack", null)));
    }

    @Test
    void failedLoginsDisableTheAccountAndSuccessResetsTheCount() throws Exception {
        AccountPasswordPolicy policy = accounts.getPasswordPolicy();
        policy.setDisableAccountOnFailedLogin(true);
        accounts.updatePasswordPolicy(policy);
        accounts.addAccount(account("kim", "Passw0rd!x"));
        long failuresBefore = audited("Unsuccessful login attempt");

        // Four failures, then a success that resets the count, then four more: the count stands at
        // four, so the account stays enabled.
        for (int i = 0; i < 4; i++) {
            loginMonitor.fireLoginFailed("kim");
        }
        loginMonitor.fireLoginSucceeded("kim");
        for (int i = 0; i < 4; i++) {
            loginMonitor.fireLoginFailed("kim");
        }
        assertTrue(store.getAccount("kim").isEnabled());

        // The fifth failure in a row disables the account and clears its stored password. All nine
        // failures are audited, and the disabling is audited once.
        loginMonitor.fireLoginFailed("kim");
        UserAccount kim = store.getAccount("kim");
        assertFalse(kim.isEnabled());
        assertNull(kim.getPassword());
        assertEquals(failuresBefore + 9, audited("Unsuccessful login attempt"));
        assertEquals(1, audited("Disabling account for user kim"));
    }

    @Test
    void failedLoginsLeaveTheAccountEnabledWhenThePolicyDoesNotAsk() throws Exception {
        accounts.addAccount(account("lee", "Passw0rd!x"));
        // Six failures under the default policy leave the account enabled, because the policy's
        // disable flag is off.
        for (int i = 0; i < 6; i++) {
            loginMonitor.fireLoginFailed("lee");
        }
        assertTrue(store.getAccount("lee").isEnabled());
        // A failure for a name with no account must pass without throwing.
        loginMonitor.fireLoginFailed("nobody");
    }
}
