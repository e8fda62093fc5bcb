/*
 * Validates a stage's embedded child dataflow by handing it to the configuration manager's full
 * dataflow validation and merging those results into this rule's results. Stages without a child
 * definition produce empty results.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;

public class ChildDataflowValidationRule implements ValidationRule {    
   
   /**
    * Provides the validateDataflow call used on the child version; it is set once in the
    * constructor.
    */
   private DataflowConfigurationManager dataflowConfigManager;

   public ChildDataflowValidationRule(DataflowConfigurationManager dataflowConfigManager)
   {
      this.dataflowConfigManager = dataflowConfigManager;
   }

   @Override
   public ValidationResults validate(Object obj) 
   {
      assert obj instanceof DataflowStageDefinition;

      ValidationResults results = new ValidationResults();
      DataflowStageDefinition dataflowStageDefinition = (DataflowStageDefinition) obj;
      
      DataflowVersionDefinition childDataflowVersionDefinition = dataflowStageDefinition.getChildDataflowVersionDefinition();
      // A stage with no embedded dataflow has nothing to check, so the empty results are returned.
      if(childDataflowVersionDefinition!=null)
      {
         results.mergeResults(dataflowConfigManager.validateDataflow(childDataflowVersionDefinition));
      }
      
      return results;
   }
}
