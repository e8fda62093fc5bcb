package com.pb.spectrum.platform.server.config.core.license.impl.key;

import java.util.ArrayList;
import java.util.List;

/**
 * A licence key as read from its file: the actions to apply to the licence, in order.
 */
public class LicenseKey {

    private final List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }
}
