package com.pb.spectrum.platform.server.config.core.service.validation;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposure;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceValidationResults;

import java.util.List;

/**
 * The Class AbstractServiceValidationRule implements several ServiceValidationRules for Web Services
 */
public abstract class AbstractServiceValidationRule implements ServiceValidationRule
{
   private Class<? extends ServiceExposure> webServiceClass;
   private String serviceType;
   private List<ValidationRule<DataflowVersionDefinition>> validationRules;

   /**
    * A validation rule for web services.
    *
    * @param webServiceClass the web service class. Cannot be null.
    * @param serviceType a label to describe this service type.  Cannot be null.
    */
   protected AbstractServiceValidationRule(Class<? extends ServiceExposure> webServiceClass, String serviceType)
   {
      // These are assert statements, so they only run when assertions are enabled; otherwise a
      // null is stored as is.
      assert webServiceClass != null : "webServiceClass cannot be null";
      assert serviceType != null : "serviceType cannot be null";
      this.webServiceClass = webServiceClass;
      this.serviceType = serviceType;
   }

   public void setValidationRules( List<ValidationRule<DataflowVersionDefinition>> validationRules ){
      this.validationRules = validationRules;
   }

   @Override
   public ServiceValidationResults validate( DataflowVersionDefinition dataflowVersionDefinition, boolean skipValidationIfNotEnabled ) throws ServiceRuntimeException {

      // The rule list is injected through a setter after construction, so its presence can only be
      // checked at validation time.
      if( validationRules == null ){
         throw new IllegalArgumentException("validationRules cannot be null");
      }

      StageMetadata stageMetadata = DataflowStageMetadataFactory.make(dataflowVersionDefinition);

      // when asked to, do not run checks if no exposure of this service type is defined for this stage
      if( skipValidationIfNotEnabled && !isEnabled(stageMetadata) ) {
         return null;
      }

      ValidationResults results = new ValidationResults();
      // Results from every rule are merged, and one failing rule does not stop the ones after it.
      for(ValidationRule<DataflowVersionDefinition> rule : validationRules){
         results.mergeResults( rule.validate(dataflowVersionDefinition) );
      }

      return new ServiceValidationResults( serviceType, results);

   }

   /**
    * Checks if a valid web service is defined on this stage.
    *
    * @param stageMetadata the stage metadata.
    * @return true if valid web services are found.
    */
	private boolean isEnabled( StageMetadata stageMetadata ){
		// loop over service exposures and check if one is of this rule's web service exposure type.
		for( ServiceExposure serviceExposure: stageMetadata.getServiceExposures()){
			// isAssignableFrom accepts subclasses of the configured exposure class too, not just
			// exact matches.
			if( webServiceClass.isAssignableFrom( serviceExposure.getClass())){
				return true;
			}
		}
		return false;
	}

}
