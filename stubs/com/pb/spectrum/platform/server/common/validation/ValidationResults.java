// Stand-in for the host's validation results: the errors found, each with its message, and the message
// key and its placeholders (the kind, the item's label and the flow's label are taken and not kept).
package com.pb.spectrum.platform.server.common.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ValidationResults implements Serializable {
    private final List<ValidationError> errors = new ArrayList<>();

    public void addError(ValidationErrorType type, String label, String message) {
        addError(type, label, null, message, null, Collections.emptyMap());
    }

    public void addError(ValidationErrorType type, String label, String message, String key, Map<String, ?> placeholders) {
        addError(type, label, null, message, key, placeholders);
    }

    public void addError(ValidationErrorType type, String label, String dataflowLabel, String message, String key,
                         Map<String, ?> placeholders) {
        errors.add(new ValidationError(message, key, placeholders));
    }

    public void mergeResults(ValidationResults results) {
        if (results != null) {
            errors.addAll(results.errors);
        }
    }

    public void mergeResults(ValidationErrorType type, String label, String dataflowLabel, List<String> messages) {
        messages.forEach(m -> addError(type, label, dataflowLabel, m, null, Collections.emptyMap()));
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The error messages, in the order found. */
    public List<String> getErrors() {
        return errors.stream().map(ValidationError::getMessage).collect(Collectors.toList());
    }

    /** The errors, in the same order as their messages. */
    public List<ValidationError> getValidationErrors() {
        return errors;
    }
}
