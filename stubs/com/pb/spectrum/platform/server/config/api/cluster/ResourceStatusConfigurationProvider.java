// Stand-in for the host's API of resource statuses rolled up over the cluster.
package com.pb.spectrum.platform.server.config.api.cluster;

public interface ResourceStatusConfigurationProvider {

    ResourceStatus getStatus(String type, String key);
}
