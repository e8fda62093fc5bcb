// Stand-in for the host's security helper: answers for the user in Spring Security's
// SecurityContextHolder.
package com.g1.dcg.server.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHelper {
    private static final SecurityHelper INSTANCE = new SecurityHelper();

    public static SecurityHelper getInstance() {
        return INSTANCE;
    }

    /** The logged-in user's name, or null when nobody is logged in. */
    public String getLoggedInUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
