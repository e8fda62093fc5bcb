/*
 * Checks a dataflow version for channels that are not wired at both ends. It walks every port that
 * can hold a channel: stage input and output ports, the output port of each dataflow input and the
 * input port of each dataflow output. Each referenced channel goes through a toggle set, so a
 * channel seen an odd number of times ends up single-sided. The same walk removes referenced
 * channels from a copy of the dataflow's channel set, which leaves the channels no port mentions.
 * Each nonempty set yields one error carrying its count.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChannelConnectionRule implements ValidationRule {

   /**
    * The choice pattern picks the wording from the count: 1 gives the "one ... channel" form and 3
    * gives "3 ... channels". A count of 0 is never formatted, because errors are added only for a
    * positive count.
    */
   private static final MessageFormat SINGLE_SIDED_MESSAGE_FORMAT = new MessageFormat("Dataflow has {0,choice,0#no| 1#one| 1<{0,number,integer}} single-sided {0,choice,0#channels| 1#channel| 1<channels}.  All channels must be connected at both ends.");
   private static final MessageFormat UNCONNECTED_MESSAGE_FORMAT = new MessageFormat("Dataflow has {0,choice,0#no| 1#one| 1<{0,number,integer}} unconnected {0,choice,0#channels| 1#channel| 1<channels}.  All channels must be connected at both ends.");

   @Override
   public ValidationResults validate(Object obj) {
      assert obj instanceof DataflowVersionDefinition;

      ValidationResults results = new ValidationResults();

      DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
      // This is a toggle set. A channel enters on its first sighting and leaves on its second, so
      // a channel linked from one port to another ends up absent here.
      Set<DataflowChannelDefinition> singleSidedChannels = new HashSet<DataflowChannelDefinition>();
      Set<DataflowChannelDefinition> existingChannels = new HashSet<DataflowChannelDefinition>();

      //assume they're all unconnected until proven otherwise
      existingChannels.addAll(dataflow.getChannels());

      Set<DataflowStageDefinition> stages = dataflow.getStages();
      for (DataflowStageDefinition stage : stages) {
         // Example: channel A sits on this stage's output and on another stage's input, so it is
         // toggled in here and out at the later stage. Channel B sits on one output port only and
         // stays in the set. A channel on two ports of the same stage is toggled twice within this
         // list and also leaves.
         List<DataflowChannelDefinition> stageChannels = getChannels(stage);
         updateSingleSidedChannels(singleSidedChannels, stageChannels);
         // A channel referenced by a port but absent from dataflow.getChannels() is not counted as
         // unconnected; removeAll simply has nothing to remove.
         existingChannels.removeAll(stageChannels);
      }

      List<DataflowInputDefinition> inputs = dataflow.getInputs();
      for (DataflowInputDefinition input : inputs) {
         // A dataflow input contributes at most one channel, through its output port. A null
         // channel adds nothing to either set.
         if (input.getOutputPort().getChannel() != null) {
            List<DataflowChannelDefinition> stageChannels = new ArrayList<DataflowChannelDefinition>();
            stageChannels.add(input.getOutputPort().getChannel());
            updateSingleSidedChannels(singleSidedChannels, stageChannels);
            existingChannels.removeAll(stageChannels);
         }
      }

      List<DataflowOutputDefinition> outputs = dataflow.getOutputs();
      for (DataflowOutputDefinition output : outputs) {
         if (output.getInputPort().getChannel() != null) {
            List<DataflowChannelDefinition> stageChannels = new ArrayList<DataflowChannelDefinition>();
            stageChannels.add(output.getInputPort().getChannel());
            updateSingleSidedChannels(singleSidedChannels, stageChannels);
            existingChannels.removeAll(stageChannels);
         }
      }

      // One error covers all single-sided channels together. The count goes into both the
      // formatted message and the localization map.
      if (singleSidedChannels.size() > 0) {
         results.addError(ValidationErrorType.Channel,
                          "",
                          SINGLE_SIDED_MESSAGE_FORMAT.format(new Integer[] { singleSidedChannels.size() }),
                          "pb.validations.flowdesignervalidations.dataflow.channelconnectionrule.singleSidedChannels",
                          ValidationUtil.createMap(String.valueOf(singleSidedChannels.size())));
      }
      if (existingChannels.size() > 0) {
         results.addError(ValidationErrorType.Channel ,
                          "",
                          UNCONNECTED_MESSAGE_FORMAT.format(new Integer[] { existingChannels.size() }),
                          "pb.validations.flowdesignervalidations.dataflow.channelconnectionrule.unconnectedChannels",
                          ValidationUtil.createMap(String.valueOf(existingChannels.size())));
      }

      return results;
   }

   /**
    * Collects the non-null channels from a stage's input ports and then its output ports.
    * Duplicates are kept, so the toggle sees every port occurrence.
    */
   private List<DataflowChannelDefinition> getChannels(DataflowStageDefinition stage) {
      List<DataflowChannelDefinition> channels = new ArrayList<DataflowChannelDefinition>();

      List<DataflowInputPortDefinition> inputPorts = stage.getInputPorts();
      for (DataflowInputPortDefinition inputPort : inputPorts) {
         if (inputPort.getChannel() != null) {
            channels.add(inputPort.getChannel());
         }
      }

      List<DataflowOutputPortDefinition> outputPorts = stage.getOutputPorts();
      for (DataflowOutputPortDefinition outputPort : outputPorts) {
         if (outputPort.getChannel() != null) {
            channels.add(outputPort.getChannel());
         }
      }

      return channels;
   }

   /**
    * Flips membership for each channel in list order. Membership relies on the channel type's
    * equals and hashCode. After all ports are processed, a channel remains only if it was seen an
    * odd number of times.
    */
   @SuppressWarnings("rawtypes")
private void updateSingleSidedChannels(Set<DataflowChannelDefinition> channelSet, List channels) {

      Iterator channelIter = channels.iterator();
      while (channelIter.hasNext()) {
         DataflowChannelDefinition channel = (DataflowChannelDefinition) channelIter.next();
         if (channelSet.contains(channel)) {
            channelSet.remove(channel);
         } else {
            channelSet.add(channel);
         }
      }
   }
}
