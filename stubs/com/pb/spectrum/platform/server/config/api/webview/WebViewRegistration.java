// Stand-in for the host's web view of a product (read from a webview.json): its service views, palette
// items, metadata, tool, resource and entity views, and the Angular modules and scripts it loads.
// Unknown JSON members are ignored; items other than service views are kept as read.
package com.pb.spectrum.platform.server.config.api.webview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebViewRegistration {
    private String name;
    private String productName;
    private List<ServiceView> serviceViews = new ArrayList<>();
    private List<Object> stagePalette = new ArrayList<>();
    private List<Object> metadataViews = new ArrayList<>();
    private List<Object> toolViews = new ArrayList<>();
    private List<Object> databaseResourceViews = new ArrayList<>();
    private List<Object> fileServerViews = new ArrayList<>();
    private List<Object> ngModules = new ArrayList<>();
    private List<Object> javascriptUrls = new ArrayList<>();
    private List<Object> javascriptModules = new ArrayList<>();
    private List<Object> resourceConnectionViews = new ArrayList<>();
    private List<Object> entityPropertiesViews = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductName() {
        return productName;
    }

    public List<ServiceView> getServiceViews() {
        return serviceViews;
    }

    public List<Object> getStagePalette() {
        return stagePalette;
    }

    public List<Object> getMetadataViews() {
        return metadataViews;
    }

    public List<Object> getToolViews() {
        return toolViews;
    }

    public List<Object> getDatabaseResourceViews() {
        return databaseResourceViews;
    }

    public List<Object> getFileServerViews() {
        return fileServerViews;
    }

    public List<Object> getNgModules() {
        return ngModules;
    }

    public List<Object> getJavascriptUrls() {
        return javascriptUrls;
    }

    public List<Object> getJavascriptModules() {
        return javascriptModules;
    }

    public List<Object> getResourceConnectionViews() {
        return resourceConnectionViews;
    }

    public List<Object> getEntityPropertiesViews() {
        return entityPropertiesViews;
    }
}
