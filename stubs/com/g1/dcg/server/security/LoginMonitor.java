// Stand-in for the host's login monitor: the host's authentication reports each login outcome here,
// and the monitor passes it to every registered listener.
package com.g1.dcg.server.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginMonitor {
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(LoginListener listener) {
        listeners.add(listener);
    }

    public void fireLoginSucceeded(String name) {
        listeners.forEach(listener -> listener.loginSucceeded(name));
    }

    public void fireLoginFailed(String name) {
        listeners.forEach(listener -> listener.loginFailed(name));
    }
}
