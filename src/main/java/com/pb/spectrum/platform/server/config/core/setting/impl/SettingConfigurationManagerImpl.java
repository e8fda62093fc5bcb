/*
 * Stores and reads settings per user and application through SettingPersistenceManager. The
 * SettingConfigurationManager methods act on the logged-in user, while the methods that take an
 * explicit user name act on that user. The current user comes from SecurityHelper and falls back
 * to "system" when nobody is logged in, so both setters must be called before any operation. Every
 * operation other than the setters is @Transactional.
 */
package com.pb.spectrum.platform.server.config.core.setting.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.setting.Setting;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.common.IterableUtil;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.setting.SettingPersistenceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SettingConfigurationManagerImpl implements SettingConfigurationManager, SettingManager {
    private static final Logger log = LoggerFactory.getLogger(SettingConfigurationManagerImpl.class);
    /**
     * Owner used when no user is logged in, so all calls made without a login share one settings
     * space.
     */
    private static final String SYSTEM_USERNAME = "system";
    private SettingPersistenceManager settingPersistenceManager;
    private SecurityHelper securityHelper;

    public void setSettingPersistenceManager(SettingPersistenceManager settingPersistenceManager) {
        this.settingPersistenceManager = settingPersistenceManager;
    }

    public void setSecurityHelper(SecurityHelper helper) {
        securityHelper = helper;
    }

    @Override
    @Transactional
    public void set(String application, Setting setting) {
        // The explicit toString() call means a null setting throws here, before persistence is
        // reached.
        log.debug("Set setting for applications "+application+" "+setting.toString());
        settingPersistenceManager.save(getCurrentUser(), application, setting);
    }

    @Override
    @Transactional
    public Setting get(String application, String key) {
        log.debug("Get setting for applications "+application+" "+key);
        // Example: with nobody logged in, get("app", "k") looks up key "k" of application "app"
        // under user "system".
        return settingPersistenceManager.findByApplicationAndKey(getCurrentUser(), application, key);
    }

    @Override
    @Transactional
    public List<Setting> get(String application) {
        return IterableUtil.asList(settingPersistenceManager.findByApplication(getCurrentUser(), application));
    }

    @Override
    @Transactional
    public void remove(String application, String key) {
        log.debug("Remove setting for applications "+application+" "+key);
        settingPersistenceManager.delete(getCurrentUser(), application, key);
    }

    @Transactional
    public void persist(String userName, String application, String key, String value) {
        // The value is written in full into the debug log.
        log.debug("Persist setting for applications "+application+" "+key+" "+value);
        settingPersistenceManager.save(userName, application, new Setting(key, value));
    }

    @Transactional
    public void remove(String userName, String application, String key) {
        log.debug("Remove setting for user "+userName+" applications "+application+" "+key);
        settingPersistenceManager.delete(userName, application, key);
    }

    @Override
    @Transactional
    public void remove(String userName) {
        log.debug("Remove setting for user "+userName);
        settingPersistenceManager.deleteAll(userName);
    }

    @Transactional
    public Entry find(String userName, String application, String key) {
        log.debug("Find setting for user "+userName+" applications "+application+" "+key);
        // Returns the persisted Setting itself as an Entry, unlike the list form below, which
        // copies each one.
        return settingPersistenceManager.findByApplicationAndKey(userName, application, key);
    }

    @Transactional
    public List<Entry> find(String userName, String application) {
        List<Setting> settings = IterableUtil.asList(settingPersistenceManager.findByApplication(userName, application));
        // Builds a new Setting with only the key and value for each stored setting, so the
        // returned list holds fresh instances.
        return settings.stream().map(setting -> new Setting(setting.getKey(), setting.getValue())).collect(Collectors.toList());
    }
    private String getCurrentUser() {
        // Read on every call rather than cached, so each operation uses whoever is logged in at
        // that moment.
        String userName = securityHelper.getLoggedInUsername();
        if (userName == null) {
            userName = SYSTEM_USERNAME;
        }

        return userName;
    }
}
