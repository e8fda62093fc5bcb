// Stand-in for the host's registrar of items a deployment adds. Plain: handed to the CAR's post-processors.
package com.pb.spectrum.platform.server.common.api.deploy;

public class DeploymentRegistrar<T> {
}
