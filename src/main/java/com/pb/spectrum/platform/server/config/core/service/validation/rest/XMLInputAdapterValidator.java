/*
 * Provides the input adapter validator named XML, marked with the web service input adapter
 * validator annotation. Its validate applies no rules and returns empty results for any stage
 * interface, without reading it.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterValidator;

@WebServiceInputAdapterValidator
public class XMLInputAdapterValidator implements InputAdapterValidator {

    private static final String VALIDATOR_NAME = "XML";

    @Override
    public String getName() {
        return VALIDATOR_NAME;
    }

    @Override
    public ValidationResults validate(StageInterface stageInterface) {
        return ValidationResults.emptyResults();
    }
}
