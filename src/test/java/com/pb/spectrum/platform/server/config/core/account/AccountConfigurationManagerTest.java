/*
 * Exercises the account manager bean of the shared started program from start to end: adding,
 * reading, updating and removing accounts, changing passwords, keeping password history, and the
 * token invalidations these raise. Tests read back through the raw account store and the token
 * manager to see what the manager hides, such as the encrypted stored password. ServerContext
 * caches one context, so the store, the settings and the invalidation list are shared by every
 * test of the run. Each test therefore uses account names no other test uses; reusing one would
 * hit the duplicate check shown in checkedMistakes.
 */
package com.pb.spectrum.platform.server.config.core.account;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.web.token.TokenManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AccountConfigurationManagerTest {
    /**
     * These fields are filled for each test instance, but every instance gets the same beans from
     * the one cached context.
     */
    private final AccountConfigurationManager accounts = ServerContext.bean("accountConfigurationManager", AccountConfigurationManager.class);
    private final MutableUserAccountService store = ServerContext.bean("userAccountService", MutableUserAccountService.class);
    private final TokenManager tokens = ServerContext.bean("tokenManager", TokenManager.class);
    private final SettingManager settings = ServerContext.bean("settingConfigurationManager", SettingManager.class);

    private static UserAccount account(String name, String password, String... roles) {
        return new UserAccount(name, password, "desc", name + "@example.org", true, Set.of(roles));
    }

    /**
     * Reads the raw stored value and decrypts it, because the manager's getAccount returns the
     * account with its password set to null, as asserted below.
     */
    private String storedPassword(String name) {
        return ColumnEncryptor.getInstance().decrypt(store.getAccount(name).getPassword());
    }

    /**
     * Returns the newest invalidation as a name and a reason. The list only grows over the run,
     * and an empty list would throw because size minus one is -1.
     */
    private String[] lastInvalidation() {
        return tokens.getInvalidations().get(tokens.getInvalidations().size() - 1);
    }

    @Test
    void accountLifecycle() throws Exception {
        accounts.addAccount(account("bob", "Passw0rd!x", "user"));
        assertEquals("Passw0rd!x", storedPassword("bob"));
        assertNull(accounts.getAccount("bob").getPassword());
        assertTrue(accounts.getAccounts().stream().anyMatch(a -> a.getName().equals("bob")));
        assertTrue(accounts.isRoleAssigned("user"));

        // A password change must record one invalidation for the account, with the reason Updated
        // User.
        accounts.changePassword("bob", "N3w!Passw0rd");
        assertEquals("N3w!Passw0rd", storedPassword("bob"));
        assertArrayEquals(new String[] {"bob", "Updated User"}, lastInvalidation());

        settings.persist("bob", "ui", "theme", "dark");
        // Removing the account must also drop its stored settings, which is checked with the theme
        // entry persisted just before.
        accounts.removeAccount("bob");
        assertNull(store.getAccount("bob"));
        assertNull(settings.find("bob", "ui", "theme"));
        assertArrayEquals(new String[] {"bob", "User Deleted"}, lastInvalidation());
    }

    @Test
    void checkedMistakes() throws Exception {
        accounts.addAccount(account("carol", "Passw0rd!x", "user"));
        assertThrows(AccountAlreadyExistsException.class, () -> accounts.addAccount(account("carol", "Other0ne!x", "user")));
        AccountConfigurationException blank = assertThrows(AccountConfigurationException.class, () -> accounts.removeAccount("  "));
        assertEquals("Empty account name provided for removal", blank.getMessage());
        assertThrows(AccountNotFoundException.class, () -> accounts.getAccount("ghost"));
        // The system account is reported as not found by getAccount.
        assertThrows(AccountNotFoundException.class, () -> accounts.getAccount("system"));
        // With only a name and null, the varargs give no roles and a null password; updating an
        // unknown account fails with the general exception.
        assertThrows(AccountConfigurationException.class, () -> accounts.updateAccount(account("ghost", null)));
    }

    @Test
    void updateWithoutPasswordKeepsTheStoredOne() throws Exception {
        accounts.addAccount(account("dave", "Passw0rd!x", "user"));
        int invalidations = tokens.getInvalidations().size();
        // The copy read back carries a null password, so updateAccount must take null as keeping
        // the stored password rather than clearing it.
        UserAccount dave = accounts.getAccount("dave");
        dave.setDescription("changed");
        accounts.updateAccount(dave);
        assertEquals("changed", store.getAccount("dave").getDescription());
        assertEquals("Passw0rd!x", storedPassword("dave"));
        // A change to the description alone must not invalidate tokens, while disabling the
        // account below must.
        assertEquals(invalidations, tokens.getInvalidations().size());

        dave.setEnabled(false);
        accounts.updateAccount(dave);
        assertFalse(store.getAccount("dave").isEnabled());
        assertArrayEquals(new String[] {"dave", "Updated User"}, lastInvalidation());
    }

    @Test
    void passwordHistoryKeepsTheLastFive() throws Exception {
        accounts.addAccount(account("erin", "Password0", "user"));
        // The starting password already counts as history, so reusing it is refused at once.
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.changePassword("erin", "Password0"));
        for (int i = 1; i <= 5; i++) {
            accounts.changePassword("erin", "Password" + i);
        }
        // Worked trace: the history ends as Password1 to Password5, and the initial Password0 has
        // been pushed out. The next change back to Password0 is therefore accepted, leaving
        // Password2 to Password5 plus Password0, which is why Password3 is still refused.
        assertEquals(5, store.getAccount("erin").getPreviousPasswordSet().size());
        accounts.changePassword("erin", "Password0");
        assertThrows(AccountPasswordPolicyViolationException.class, () -> accounts.changePassword("erin", "Password3"));
    }

    @Test
    void changePasswordStartsAHistoryForAnAccountWithout() throws Exception {
        // The store keeps passwords encrypted, so the test encrypts before going around the
        // manager.
        UserAccount frank = account("frank", ColumnEncryptor.getInstance().encrypt("Password0"), "user");
        // An account created directly in the store with a null history must not break
        // changePassword; the history then starts with only the new password.
        frank.setPreviousPasswordSet(null);
        store.createAccount(frank);
        accounts.changePassword("frank", "Password1");
        assertEquals("Password1", storedPassword("frank"));
        assertEquals(1, store.getAccount("frank").getPreviousPasswordSet().size());
    }

    @Test
    void privilegedAccountsAreLeftOut() throws Exception {
        accounts.addAccount(account("root1", "Passw0rd!x", "admin"));
        accounts.addAccount(account("gina", "Passw0rd!x", "user"));
        // The admin role is what keeps root1 out of the non-privileged list, while gina, holding
        // only user, stays in.
        assertTrue(accounts.getNonPrivilegedAccounts().stream().anyMatch(a -> a.getName().equals("gina")));
        assertFalse(accounts.getNonPrivilegedAccounts().stream().anyMatch(a -> a.getName().equals("root1")));
    }
}
