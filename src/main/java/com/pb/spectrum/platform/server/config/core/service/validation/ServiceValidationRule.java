package com.pb.spectrum.platform.server.config.core.service.validation;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

/**
 * 
 *	A rule that validates the service configurations defined and returns messages.
 * 
 */
public interface ServiceValidationRule
{
   /**
    * Validate the stage in the dataflowVersionDefinition and return the results.
    * 
    * @param dataflowVersionDefinition definition of dataflow
    * @param skipValidationIfNotEnabled  whether to skip validation when the service type is not enabled for the stage.
    * 
    * @return the validation results.
    */
   public ServiceValidationResults validate( DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled);
}
