// Stand-in for the host's view of a product group: its name and label key, its service views, the
// translation addresses of its view resources, and the views and scripts its web views bring.
package com.pb.spectrum.platform.server.config.api.webview;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductGroupView implements Serializable {
    private final String productName;
    private final String label;
    private final List<ServiceView> serviceViews = new CopyOnWriteArrayList<>();
    private final List<String> translationUrls = new CopyOnWriteArrayList<>();
    private final Map<String, List<Object>> views = new ConcurrentHashMap<>();

    public ProductGroupView(String productName, String label) {
        this.productName = productName;
        this.label = label;
    }

    public ProductGroupView(WebViewRegistration webView) {
        this(webView.getProductName(), null);
        addServiceViews(webView.getServiceViews());
        addStagePaletteItems(webView.getStagePalette());
        addMetadataViews(webView.getMetadataViews());
        addToolViews(webView.getToolViews());
        addDatabaseResourceViews(webView.getDatabaseResourceViews());
        addFileServerViews(webView.getFileServerViews());
        addNgModules(webView.getNgModules());
        addJavascriptUrls(webView.getJavascriptUrls());
        addJavascriptModules(webView.getJavascriptModules());
        addResourceConnectionViews(webView.getResourceConnectionViews());
        addEntityPropertiesViews(webView.getEntityPropertiesViews());
    }

    public String getProductName() {
        return productName;
    }

    public String getLabel() {
        return label;
    }

    public ServiceView getServiceView(String serviceName) {
        return serviceViews.stream().filter(v -> v.getServiceName().equals(serviceName)).findFirst().orElse(null);
    }

    public void addServiceView(String serviceName, String label) {
        serviceViews.add(new ServiceView(serviceName, label));
    }

    public void addServiceViews(Collection<ServiceView> views) {
        if (views != null) {
            serviceViews.addAll(views);
        }
    }

    public void removeServiceView(String serviceName) {
        serviceViews.removeIf(v -> v.getServiceName().equals(serviceName));
    }

    public List<String> getTranslationUrls() {
        return translationUrls;
    }

    public void addTranslationUrl(String url) {
        translationUrls.add(url);
    }

    private List<Object> views(String kind) {
        return views.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    private void add(String kind, Collection<?> items) {
        if (items != null) {
            views(kind).addAll(items);
        }
    }

    public List<Object> getStagePalette() {
        return views("stagePalette");
    }

    public void addStagePaletteItems(Collection<?> items) {
        add("stagePalette", items);
    }

    public List<Object> getMetadataViews() {
        return views("metadataViews");
    }

    public void addMetadataViews(Collection<?> items) {
        add("metadataViews", items);
    }

    public List<Object> getToolViews() {
        return views("toolViews");
    }

    public void addToolViews(Collection<?> items) {
        add("toolViews", items);
    }

    public List<Object> getDatabaseResourceViews() {
        return views("databaseResourceViews");
    }

    public void addDatabaseResourceViews(Collection<?> items) {
        add("databaseResourceViews", items);
    }

    public List<Object> getFileServerViews() {
        return views("fileServerViews");
    }

    public void addFileServerViews(Collection<?> items) {
        add("fileServerViews", items);
    }

    public List<Object> getNgModules() {
        return views("ngModules");
    }

    public void addNgModules(Collection<?> items) {
        add("ngModules", items);
    }

    public List<Object> getJavascriptUrls() {
        return views("javascriptUrls");
    }

    public void addJavascriptUrls(Collection<?> items) {
        add("javascriptUrls", items);
    }

    public List<Object> getJavascriptModules() {
        return views("javascriptModules");
    }

    public void addJavascriptModules(Collection<?> items) {
        add("javascriptModules", items);
    }

    public void addResourceConnectionViews(Collection<?> items) {
        add("resourceConnectionViews", items);
    }

    public void addEntityPropertiesViews(Collection<?> items) {
        add("entityPropertiesViews", items);
    }
}
