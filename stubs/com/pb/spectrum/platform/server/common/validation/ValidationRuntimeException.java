// Stand-in for the host's validation failure that stops validation, carrying the results so far.
package com.pb.spectrum.platform.server.common.validation;

public class ValidationRuntimeException extends RuntimeException {
    private final ValidationResults results;

    public ValidationRuntimeException(ValidationResults results) {
        this.results = results;
    }

    public ValidationResults getResults() {
        return results;
    }
}
