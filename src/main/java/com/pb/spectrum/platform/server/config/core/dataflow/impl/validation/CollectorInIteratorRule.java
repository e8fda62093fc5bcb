/*
 * Rejects an iterator stage whose embedded dataflow feeds one of its own inputs straight into a
 * collector stage. Stages are recognised by their stage names. For an iterator, the child
 * dataflow's input channels are gathered once, and each collector's input port channels are
 * checked against them. The check stops at the first match with a single error.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** 
 * This class is used to validate whether a stream combiner is used inappropriately in an iterator.
 * A stream combiner cannot be used as the first stage of an iterated embedded flow.
 */
public class CollectorInIteratorRule implements ValidationRule
{
   /**
    * These names are compared with equals against getStageName(), so matching is exact and
    * case-sensitive.
    */
   private final String ITERATOR_STAGE = "nesteddataflowiterator";
   private final String COLLECTOR_STAGE = "collector";
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ValidationResults validate(Object obj)
   {
      assert (obj instanceof DataflowStageDefinition);
      
      ValidationResults results = new ValidationResults();
      DataflowStageDefinition dataflowStageDefinition = (DataflowStageDefinition) obj;
      
      if (dataflowStageDefinition.getStageName().equals(ITERATOR_STAGE))
      {
         // The set stays null until a collector is found, so child dataflows with no collector
         // never build it.
         Set<DataflowChannelDefinition> inputChannels = null;
         DataflowVersionDefinition dataflowVersionDefinition = dataflowStageDefinition.getChildDataflowVersionDefinition();
         for (DataflowStageDefinition stage : dataflowVersionDefinition.getStages())
         {
            if (stage.getStageName().equals(COLLECTOR_STAGE))
            {
               if (inputChannels == null)
               {
            	   // Needs to be done only once, for the first stream combiner.
                  inputChannels = getDataflowInputChannels(dataflowVersionDefinition);
               }
               for (DataflowInputPortDefinition port : stage.getInputPorts())
               {
                  // A match means the collector reads directly from one of the child's dataflow
                  // inputs, which makes it the first stage on that path.
                  if (inputChannels.contains(port.getChannel()))
                  {
                     results.addError(ValidationErrorType.Stage,
                     		stage.getLabel(),
                     		stage.getDataflowLabel(),
                           "Stream Combiner cannot be the first stage in an iterated embedded flow.",
                           "pb.validations.flowdesignervalidations.dataflow.collectoriniteratorrule.streamCombinerFirstStage",
                           Collections.<String, String> emptyMap());
      
                     // Returning here reports only the first offending collector port, even if
                     // other ports would also match.
                     return results;
                  }
               }
            }
         }
      }
      // Non-iterator stages, and iterators without an offending collector, return empty results.
      return results;
   }
   
   /**
    * Gathers the channel on each dataflow input's output port into a hash set, so the later
    * contains checks do not rescan the inputs.
    */
   private Set<DataflowChannelDefinition> getDataflowInputChannels(DataflowVersionDefinition dataflow)
   {
      Set<DataflowChannelDefinition> channels = new HashSet<DataflowChannelDefinition>();
      
      for (DataflowInputDefinition input : dataflow.getInputs())
      {
         channels.add(input.getOutputPort().getChannel());
      }
      
      return channels;
   }
}
