// Stand-in for the host's setting: a key and its value.
package com.pb.spectrum.api.setting;

import java.io.Serializable;

public class Setting implements SettingManager.Entry, Serializable {
    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
