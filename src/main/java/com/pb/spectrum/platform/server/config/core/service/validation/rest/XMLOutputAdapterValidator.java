/*
 * Provides the output adapter validator named XML, marked with the web service output adapter
 * validator annotation, with a default qualifier of results.xml. Its validate applies no rules and
 * returns empty results for any stage interface, without reading it.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterValidator;

@WebServiceOutputAdapterValidator
public class XMLOutputAdapterValidator implements OutputAdapterValidator {

    private static final String VALIDATOR_NAME = "XML";
    private static final String DEFAULT_QUALIFIER = "results.xml";

    @Override
    public String getName() {
        return VALIDATOR_NAME;
    }

    public String getDefaultQualifier() {
        return DEFAULT_QUALIFIER;
    }

    @Override
    public ValidationResults validate(StageInterface stageInterface) {
        return ValidationResults.emptyResults();
    }
}
