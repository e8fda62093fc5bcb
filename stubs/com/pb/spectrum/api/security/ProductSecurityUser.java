// Stand-in for the host's API user as a product adds it.
package com.pb.spectrum.api.security;

import java.util.Set;

public class ProductSecurityUser {
    private final String name;
    private final String password;
    private final String description;
    private final String emailAddress;
    private final Set<String> roles;

    public ProductSecurityUser(String name, String password, String description, String emailAddress, Set<String> roles) {
        this.name = name;
        this.password = password;
        this.description = description;
        this.emailAddress = emailAddress;
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getDescription() {
        return description;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
