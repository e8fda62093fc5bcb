/*
 * Provides an input adapter validator named "JSON" that accepts every stage interface without
 * inspecting it.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterValidator;

/**
 *	Simple Input Adapter Validator that always succeeds (has no validation).
 * 
 */
@WebServiceInputAdapterValidator
public class JSONInputAdapterValidator implements InputAdapterValidator
{
	/**
	 * Returned by getName as the validator's name.
	 */
	private static final String VALIDATOR_NAME = "JSON";
	
	@Override
	public String getName()
	{
		return VALIDATOR_NAME;
	}

	@Override
	public ValidationResults validate( StageInterface stageInterface )
	{
		// Empty results carry no errors, so every stage interface passes this check.
		return ValidationResults.emptyResults();
	}

}
