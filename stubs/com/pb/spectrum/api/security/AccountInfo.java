// Stand-in for the host's API account summary.
package com.pb.spectrum.api.security;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    private final String name;
    private final String emailAddress;

    public AccountInfo(String name, String emailAddress) {
        this.name = name;
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
