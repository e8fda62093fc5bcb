// Stand-in for the host's API listing the registered types.
package com.pb.spectrum.platform.server.config.api.type;

import java.util.Collection;

public interface TypeConfigurationListProvider {
    Collection<TypeConfiguration> getTypeConfigurations();
}
