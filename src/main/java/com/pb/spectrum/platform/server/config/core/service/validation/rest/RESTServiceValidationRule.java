package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTServiceExposure;
import com.pb.spectrum.platform.server.config.core.service.validation.AbstractServiceValidationRule;

/**
 * The RESTServiceValidationRule validates REST service definitions on a stage.
 */
public class RESTServiceValidationRule extends AbstractServiceValidationRule
{

   private static final String SERVICE_TYPE = "REST";
   
	/**
	 * Instantiates a new REST service definition validation rule.
	 */
	public RESTServiceValidationRule()
	{
		// The "REST" label tags the results, and only stages exposing a RESTServiceExposure or one
		// of its subclasses are validated by this rule.
		super(RESTServiceExposure.class, SERVICE_TYPE );
	}

}
