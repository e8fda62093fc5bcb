package com.pb.spectrum.platform.server.config.core.webview;

import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;

import java.util.Set;

/**
 * Provides manager functions to web view configurations.
 */
public interface WebViewConfigurationManager extends WebViewConfigurationProvider {
 /** The path location within a CAR of the resources for a CAR view. */
 String CAR_INF_VIEWS = "CAR-INF/views/";
  /**
   *
   * Registers a web view.
   *
   * @param webView a web view
   */
	public void registerWebView(WebViewRegistration webView);

  /**
   *  Unregisters a web view.
   *
   * @param webViewName a web view name
   */
  public void unregisterWebView(String webViewName);

  /**
   *
   * Registers view resources present in CAR-INF.
   *
   * @param resources the view resources
   */
  void registerCarViewResources(Set<CarViewResource> resources);

  /**
   *
   * Registers a service view.
   *
   * @param productGroup the product group
   * @param serviceName the service name
   */
  public void registerService(final String productGroup, final String serviceName);

  /**
   *
   * Unregisters a service view.
   *
   * @param serviceName the service name
   */
  public void unregisterService(final String serviceName);

}
