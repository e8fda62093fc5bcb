// Stand-in for the host's settings store: in memory, by user, application and key.
package com.pb.spectrum.platform.server.config.persistence.api.setting;

import com.pb.spectrum.api.setting.Setting;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingPersistenceManager {
    /** user -> application -> key -> setting */
    private final Map<String, Map<String, Map<String, Setting>>> settings = new ConcurrentHashMap<>();

    public void save(String user, String application, Setting setting) {
        settings.computeIfAbsent(user, u -> new ConcurrentHashMap<>())
                .computeIfAbsent(application, a -> new ConcurrentHashMap<>())
                .put(setting.getKey(), setting);
    }

    public Setting findByApplicationAndKey(String user, String application, String key) {
        return application(user, application).get(key);
    }

    public Iterable<Setting> findByApplication(String user, String application) {
        return new ArrayList<>(application(user, application).values());
    }

    public void delete(String user, String application, String key) {
        Map<String, Setting> keys = settings.getOrDefault(user, Map.of()).get(application);
        if (keys != null) {
            keys.remove(key);
        }
    }

    public void deleteAll(String user) {
        settings.remove(user);
    }

    private Map<String, Setting> application(String user, String application) {
        return settings.getOrDefault(user, Map.of()).getOrDefault(application, Map.of());
    }
}
