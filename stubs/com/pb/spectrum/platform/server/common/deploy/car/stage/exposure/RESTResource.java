// Stand-in for the host's REST resource of an exposed stage: HTTP method, adapters and qualifier path.
package com.pb.spectrum.platform.server.common.deploy.car.stage.exposure;

import com.g1.dcg.stage.metadata.ValueObject;

public class RESTResource extends ValueObject {
    /** The HTTP methods a resource may be declared with. */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private HttpMethod httpMethod;
    private String inputAdapter;
    private String outputAdapter;
    private String qualifierPath;

    public RESTResource(HttpMethod httpMethod, String inputAdapter, String outputAdapter, String qualifierPath) {
        this.httpMethod = httpMethod;
        this.inputAdapter = inputAdapter;
        this.outputAdapter = outputAdapter;
        this.qualifierPath = qualifierPath;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getInputAdapter() {
        return inputAdapter;
    }

    public String getOutputAdapter() {
        return outputAdapter;
    }

    public String getQualifierPath() {
        return qualifierPath;
    }
}
