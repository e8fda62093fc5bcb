// Stand-in for the host's exposure of a stage as a SOAP web service.
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

public class SOAPServiceExposure extends ServiceExposure {
}
