// Stand-in for the host's view of a service in a product group: its name, label key, and the
// template (or template address) a web view may give it.
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;

public class ServiceView implements Serializable {
    private String serviceName;
    private String label;
    private String template;
    private String templateUrl;

    public ServiceView() {
    }

    public ServiceView(String serviceName, String label) {
        this.serviceName = serviceName;
        this.label = label;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getLabel() {
        return label;
    }

    public String getTemplate() {
        return template;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }
}
