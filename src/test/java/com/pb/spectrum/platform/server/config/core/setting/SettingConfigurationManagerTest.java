/*
 * Checks that settings are kept per owner. SettingConfigurationManager files each setting under
 * the user in the Spring Security context, or under "system" when nobody is logged in.
 * SettingManager is the same bean seen through another interface, and it takes the owner as an
 * argument. Settings are grouped by a category such as "ui" and then by key.
 */
package com.pb.spectrum.platform.server.config.core.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.setting.Setting;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class SettingConfigurationManagerTest {
    private final SettingConfigurationManager settings = ServerContext.bean("settingConfigurationManager", SettingConfigurationManager.class);
    /**
     * Same bean name as the field above, fetched through the SettingManager interface.
     */
    private final SettingManager settingManager = ServerContext.bean("settingConfigurationManager", SettingManager.class);

    @AfterEach
    void logOut() {
        // Clearing the authentication keeps a logged-in user from leaking into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void settingsBelongToTheLoggedInUserOrToSystem() {
        // Logs in as "alice"; the credential plays no part in how settings are stored.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", "x"));
        settings.set("ui", new Setting("theme", "dark"));
        assertEquals("dark", settings.get("ui", "theme").getValue());
        assertEquals("dark", settingManager.find("alice", "ui", "theme").getValue());

        SecurityContextHolder.clearContext();
        // With no authentication, reads go to the system owner, so alice's theme is not visible.
        assertNull(settings.get("ui", "theme"));
        settings.set("ui", new Setting("theme", "light"));
        assertEquals("light", settingManager.find("system", "ui", "theme").getValue());
        settings.remove("ui", "theme");
        assertTrue(settings.get("ui").isEmpty());
    }

    @Test
    void settingManagerActsForTheNamedUser() {
        settingManager.persist("bob", "ui", "k", "v");
        settingManager.persist("bob", "reports", "k2", "v2");
        // A Setting renders as key=value.
        assertEquals("k=v", settingManager.find("bob", "ui").get(0).toString());
        settingManager.remove("bob", "ui", "k");
        assertTrue(settingManager.find("bob", "ui").isEmpty());
        // Removing by user alone clears that user's settings in every category, including
        // "reports".
        settingManager.remove("bob");
        assertTrue(settingManager.find("bob", "reports").isEmpty());
    }
}
