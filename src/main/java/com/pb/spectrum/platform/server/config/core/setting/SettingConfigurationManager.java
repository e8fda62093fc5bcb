/*
 * Declares per-application setting operations: set, get one setting by key or all of them, remove
 * one key, and a single-argument remove taking a user.
 */
package com.pb.spectrum.platform.server.config.core.setting;

import com.pb.spectrum.api.setting.Setting;

import java.util.List;

public interface SettingConfigurationManager {
    void set(String application, Setting entry);
    void remove(String application, String key);
    void remove(String user);

    Setting get(String application, String key);
    List<Setting> get(String application);
}
