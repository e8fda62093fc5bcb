// Stand-in for the host's failed validation, carrying its results.
package com.pb.spectrum.platform.server.common.validation;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class ValidationException extends SpectrumException {
    private final ValidationResults results;

    public ValidationException(ValidationResults results) {
        super("Validation failed: " + results.getErrors());
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
