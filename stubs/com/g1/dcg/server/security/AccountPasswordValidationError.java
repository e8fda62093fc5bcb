// Stand-in for the host's password validation error: one requirement a password must meet.
package com.g1.dcg.server.security;

import java.io.Serializable;

public class AccountPasswordValidationError implements Serializable {
    private final String field;
    private final String code;
    private final String message;

    public AccountPasswordValidationError(String field, String code, String message) {
        this.field = field;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message + (field.isEmpty() ? "" : " (" + field + ")");
    }
}
