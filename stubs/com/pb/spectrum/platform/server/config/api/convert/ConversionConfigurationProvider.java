// Stand-in for the host's API giving the current conversion settings.
package com.pb.spectrum.platform.server.config.api.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;

public interface ConversionConfigurationProvider {
    ConversionConfiguration getConversionConfiguration();
}
