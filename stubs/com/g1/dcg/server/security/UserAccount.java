// Stand-in for the host's user account record.
package com.g1.dcg.server.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserAccount implements Serializable {
    private String name;
    private String password;
    private String description;
    private String emailAddress;
    private boolean enabled;
    private Set<String> roles = new LinkedHashSet<>();
    private Set<String> previousPasswordSet = new LinkedHashSet<>();

    public UserAccount() {
    }

    public UserAccount(String name, String password, String description, String emailAddress, boolean enabled, Set<String> roles) {
        this.name = name;
        this.password = password;
        this.description = description;
        this.emailAddress = emailAddress;
        this.enabled = enabled;
        setRoles(roles);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles == null ? null : new LinkedHashSet<>(roles);
    }

    public Set<String> getPreviousPasswordSet() {
        return previousPasswordSet;
    }

    public void setPreviousPasswordSet(Set<String> previousPasswordSet) {
        this.previousPasswordSet = previousPasswordSet;
    }
}
