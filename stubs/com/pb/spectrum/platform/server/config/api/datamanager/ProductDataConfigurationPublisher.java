// Stand-in for the host's product-data publishing API (its members are declared by the manager).
package com.pb.spectrum.platform.server.config.api.datamanager;

public interface ProductDataConfigurationPublisher {
}
