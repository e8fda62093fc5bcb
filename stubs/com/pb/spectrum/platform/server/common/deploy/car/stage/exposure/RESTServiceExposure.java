// Stand-in for the host's exposure of a stage as a REST web service: a base path and its resources.
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import java.util.ArrayList;
import java.util.List;

public class RESTServiceExposure extends ServiceExposure {
    private String basePath;
    private final List<RESTResource> resources = new ArrayList<>();

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<RESTResource> getResources() {
        return resources;
    }
}
