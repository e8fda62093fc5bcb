// Stand-in for the host's maker of a service from a stage: the options' defaults become both the
// service's attributes and its option defaults.
package com.pb.spectrum.platform.server.config.api.service;

import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.StageInterface;

public final class ServiceConfigurationConverter {
    private ServiceConfigurationConverter() {
    }

    public static ServiceConfiguration createService(String name, StageInterface stageInterface) {
        ServiceConfiguration service = new ServiceConfiguration(name);
        for (Option option : stageInterface.getOptions()) {
            service.getAttributes().put(option.getName(), option.getDefaultValue());
            service.getOptionDefaults().put(option.getName(), option.getDefaultValue());
        }
        return service;
    }
}
