/*
 * Provides an output adapter validator named "JSON" that accepts every stage interface and also
 * supplies "results.json" as its default qualifier.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterValidator;

/**
 *	Simple Output Adapter Validator that always succeeds (has no validation).
 * 
 */
@WebServiceOutputAdapterValidator
public class JSONOutputAdapterValidator implements OutputAdapterValidator
{

	private static final String VALIDATOR_NAME = "JSON";
	private static final String DEFAULT_QUALIFIER = "results.json";

	@Override
	public String getName()
	{
		return VALIDATOR_NAME;
	}

	public String getDefaultQualifier()
	{
		return DEFAULT_QUALIFIER;
	}
	
	@Override
	public ValidationResults validate( StageInterface stageInterface )
	{
		// Empty results carry no errors, so every stage interface passes.
		return ValidationResults.emptyResults();
	}

}
