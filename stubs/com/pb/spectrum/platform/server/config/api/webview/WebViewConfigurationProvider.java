// Stand-in for the host's read access to the web views.
package com.pb.spectrum.platform.server.config.api.webview;

import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;

import java.util.Collection;

public interface WebViewConfigurationProvider {
    ServiceViewRegistration getServiceView(String name) throws ServiceNotFoundConfigurationException;

    Collection<ProductGroupView> getProductViews();

    CarViewResource readResource(String path);
}
