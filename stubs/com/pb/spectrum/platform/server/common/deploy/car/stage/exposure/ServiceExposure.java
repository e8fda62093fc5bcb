// Stand-in for the host's base of the ways a stage is exposed as a web service.
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import com.g1.dcg.stage.metadata.ValueObject;

public abstract class ServiceExposure extends ValueObject {
}
