/*
 * Turns dataflow versions of type Subflow or Service into stages. `accepts` filters on that type.
 * `register` builds stage metadata from the definition, pairs it with a registration configuration
 * made from the same definition, and passes both to the injected stage configuration manager.
 * `unregister` rebuilds the metadata the same way and asks the manager to remove it. The manager
 * must be set through its setter before either call.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.core.dataflow.exposure.DataflowConfigurationExposureRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageConfigurationExposureRegistrar implements DataflowConfigurationExposureRegistrar
{
	private static final Logger logger = LoggerFactory.getLogger(StageConfigurationExposureRegistrar.class);

	private StageConfigurationManager stageConfigurationManager;
	
	public void setStageConfigurationManager(final StageConfigurationManager stageConfigurationManager)
	{
		this.stageConfigurationManager = stageConfigurationManager;
	}

	@Override
	public boolean accepts(DataflowVersionDefinition definition)
	{
		// Every other dataflow type returns false.
		return (definition.getType() == DataflowType.Subflow)
			|| (definition.getType() == DataflowType.Service);
	}

	@Override
	public void register(DataflowVersionDefinition dataflowDefinition, boolean checkLabels)
		throws DataflowConfigurationException
	{
		try
		{
			logger.debug("Register dataflow stage: {}", dataflowDefinition.getName());
			// The manager keys stages by name, so the metadata rebuilt later in `unregister` must
			// carry the same name as the one built here.
			StageMetadata stage = DataflowStageMetadataFactory.make(dataflowDefinition);
			StageRegistration stageRegistration = new StageRegistration(stage,  new DataflowStageRegistrationConfiguration(dataflowDefinition));
			stageConfigurationManager.registerStage(stageRegistration, checkLabels);
		}
		catch (StageConfigurationException e)
		{
			// Stage-level failures are rethrown as the dataflow exception this interface declares,
			// with the original as the cause.
			throw new DataflowConfigurationException(e);
		}
	}

	@Override
	public void unregister(DataflowVersionDefinition dataflowDefinition, boolean deleteLabels)
	{
		logger.debug("Unregister dataflow stage: {}", dataflowDefinition.getName());
		StageMetadata stage = DataflowStageMetadataFactory.make(dataflowDefinition);
		// No translation is needed here, because `unregisterStage` declares no checked exception.
		stageConfigurationManager.unregisterStage(stage, deleteLabels);
	}
}
