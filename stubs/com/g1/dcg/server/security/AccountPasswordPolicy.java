// Stand-in for the host's password policy: the flags and the rule built from them. The rule keeps the
// literal placeholder "minLength" for the minimum length.
package com.g1.dcg.server.security;

import java.io.Serializable;

public class AccountPasswordPolicy implements Serializable {
    private int minLength = 8;
    private boolean requiresSpecialCharacters;
    private boolean requiresNumber;
    private boolean requiresLowerCaseLetter;
    private boolean requiresUpperCaseLetter;
    private boolean disableAccountOnFailedLogin;
    private boolean canMatchUserID;
    private boolean allowRepeatedCharacters = true;
    private boolean canMatchPreviousFive;
    private String complexValidationRule;

    public AccountPasswordPolicy() {
        updateRegex();
    }

    /** Rebuilds the validation rule from the flags. */
    public void updateRegex() {
        StringBuilder rule = new StringBuilder("^");
        if (requiresLowerCaseLetter) {
            rule.append("(?=.*[a-z])");
        }
        if (requiresUpperCaseLetter) {
            rule.append("(?=.*[A-Z])");
        }
        if (requiresNumber) {
            rule.append("(?=.*\\d)");
        }
        if (requiresSpecialCharacters) {
            rule.append("(?=.*[!@#$%^&*?])");
        }
        if (!allowRepeatedCharacters) {
            rule.append("(?!.*(.)\\1)");
        }
        complexValidationRule = rule.append("\\S{minLength,}$").toString();
    }

    public String getComplexValidationRule() {
        return complexValidationRule;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public boolean isRequiresSpecialCharacters() {
        return requiresSpecialCharacters;
    }

    public void setRequiresSpecialCharacters(boolean requiresSpecialCharacters) {
        this.requiresSpecialCharacters = requiresSpecialCharacters;
    }

    public boolean isRequiresNumber() {
        return requiresNumber;
    }

    public void setRequiresNumber(boolean requiresNumber) {
        this.requiresNumber = requiresNumber;
    }

    public boolean isRequiresLowerCaseLetter() {
        return requiresLowerCaseLetter;
    }

    public void setRequiresLowerCaseLetter(boolean requiresLowerCaseLetter) {
        this.requiresLowerCaseLetter = requiresLowerCaseLetter;
    }

    public boolean isRequiresUpperCaseLetter() {
        return requiresUpperCaseLetter;
    }

    public void setRequiresUpperCaseLetter(boolean requiresUpperCaseLetter) {
        this.requiresUpperCaseLetter = requiresUpperCaseLetter;
    }

    public boolean getDisableAccountOnFailedLogin() {
        return disableAccountOnFailedLogin;
    }

    public void setDisableAccountOnFailedLogin(boolean disableAccountOnFailedLogin) {
        this.disableAccountOnFailedLogin = disableAccountOnFailedLogin;
    }

    public boolean canMatchUserID() {
        return canMatchUserID;
    }

    public void setCanMatchUserID(boolean canMatchUserID) {
        this.canMatchUserID = canMatchUserID;
    }

    public boolean isAllowRepeatedCharacters() {
        return allowRepeatedCharacters;
    }

    public void setAllowRepeatedCharacters(boolean allowRepeatedCharacters) {
        this.allowRepeatedCharacters = allowRepeatedCharacters;
    }

    public boolean isCanMatchPreviousFive() {
        return canMatchPreviousFive;
    }

    public void setCanMatchPreviousFive(boolean canMatchPreviousFive) {
        this.canMatchPreviousFive = canMatchPreviousFive;
    }
}
