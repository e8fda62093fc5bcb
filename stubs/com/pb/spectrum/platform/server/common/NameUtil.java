// Stand-in for the host's check of names used in web services: not empty, starting with a letter or
// an underscore, and made only of letters, digits, '_', '-' and '.'.
package com.pb.spectrum.platform.server.common;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
    private NameUtil() {
    }

    /** The errors found in the name; what says what the name is of. */
    public static List<String> validateName(String name, String what) {
        List<String> errors = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            errors.add(what + " cannot be empty");
        } else {
            if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
                errors.add(what + " '" + name + "' must start with a letter or underscore");
            }
            if (!name.matches("[A-Za-z0-9_.-]*")) {
                errors.add(what + " '" + name + "' may hold only letters, digits, '_', '-' and '.'");
            }
        }
        return errors;
    }

    /** The same errors as validation results of the given item. */
    public static ValidationResults validateName(String name, String what, ValidationErrorType type, String label) {
        ValidationResults results = new ValidationResults();
        results.mergeResults(type, label, null, validateName(name, what));
        return results;
    }
}
