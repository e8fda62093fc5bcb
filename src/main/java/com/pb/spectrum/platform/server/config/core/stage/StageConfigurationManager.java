/*
 * Joins the stage configuration, descriptor, name and settings provider contracts with stage
 * registration and removal. `STAGE_ACL_TYPE` is the ACL type name that the implementation
 * registers at start and checks in its permission filter.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.api.flows.dataflow.SettingsProvider;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.core.dataflow.StageNameProvider;

public interface StageConfigurationManager extends StageConfigurationProvider, StageDescriptorProvider, StageNameProvider, SettingsProvider
{
	public static final String STAGE_ACL_TYPE = "Platform.Stage";

	/**
	 * `checkLabels`, and `deleteLabels` on removal, are carried into the registered and
	 * unregistered events that the implementation fires.
	 */
	void registerStage(StageRegistration stageRegistration, boolean checkLabels) throws StageConfigurationException;

	void unregisterStage(StageMetadata stageMetadata, boolean deleteLabels);
	
}
