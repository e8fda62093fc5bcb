// Stand-in for the host's exposure settings file of a stage (<class>-exposure.xml).
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceExposureSettings {
    private final List<ServiceExposure> serviceExposures = new ArrayList<>();

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }
}
