// Stand-in for the host's user-name converter, which gives the form user names are stored under;
// this stand-in stores them as given, trimmed.
package com.g1.dcg.server.security;

public class UsernameConverter {
    public String convertUsername(String username) {
        return username == null ? null : username.trim();
    }
}
