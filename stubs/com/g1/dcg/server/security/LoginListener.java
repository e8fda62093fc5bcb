// Stand-in for the host's login listener: told of each login outcome by the LoginMonitor.
package com.g1.dcg.server.security;

public interface LoginListener {
    void loginSucceeded(String name);

    void loginFailed(String name);
}
