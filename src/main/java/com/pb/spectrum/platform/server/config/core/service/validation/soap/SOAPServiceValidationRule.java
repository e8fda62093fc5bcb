/*
 * Binds the shared service validation rule to SOAP exposures by handing the SOAPServiceExposure
 * class and the "SOAP" type label to the base constructor.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.soap;

import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.SOAPServiceExposure;
import com.pb.spectrum.platform.server.config.core.service.validation.AbstractServiceValidationRule;

public class SOAPServiceValidationRule extends AbstractServiceValidationRule {


	private static final String SERVICE_TYPE = "SOAP";


	public SOAPServiceValidationRule() {
		super (SOAPServiceExposure.class, SERVICE_TYPE);
	}
}
