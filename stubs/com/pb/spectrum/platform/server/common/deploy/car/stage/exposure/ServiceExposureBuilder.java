// Stand-in for the host's builder of default exposures: SOAP, and REST with one GET resource answering
// in JSON.
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

public final class ServiceExposureBuilder {
    private ServiceExposureBuilder() {
    }

    public static ServiceExposure createDefaultSOAP() {
        return new SOAPServiceExposure();
    }

    public static ServiceExposure createDefaultREST() {
        RESTServiceExposure exposure = new RESTServiceExposure();
        exposure.setBasePath("");
        exposure.getResources().add(new RESTResource(RESTResource.HttpMethod.GET, null, "JSON", "results.json"));
        return exposure;
    }
}
