// Stand-in for the host's results of one service exposure check: the exposure type and its results.
package com.pb.spectrum.platform.server.runtime.api.service;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;

import java.io.Serializable;

public class ServiceValidationResults implements Serializable {
    private final String name;
    private final ValidationResults validationResults;

    public ServiceValidationResults(String name, ValidationResults validationResults) {
        this.name = name;
        this.validationResults = validationResults;
    }

    public String getName() {
        return name;
    }

    public ValidationResults getValidationResults() {
        return validationResults;
    }
}
