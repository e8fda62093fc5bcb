// Stand-in for the host's API of per-user settings under an explicit user name.
package com.pb.spectrum.api.setting;

import java.util.List;

public interface SettingManager {
    /** One stored setting. */
    interface Entry {
        String getKey();

        String getValue();
    }

    void persist(String userName, String application, String key, String value);

    void remove(String userName, String application, String key);

    void remove(String userName);

    Entry find(String userName, String application, String key);

    List<Entry> find(String userName, String application);
}
