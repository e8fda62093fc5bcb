// Stand-in for the stage SDK's settings check result: the error messages.
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.List;

public class ValidationResults {
    private final List<String> errors = new ArrayList<>();

    public static ValidationResults emptyResults() {
        return new ValidationResults();
    }

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }
}
