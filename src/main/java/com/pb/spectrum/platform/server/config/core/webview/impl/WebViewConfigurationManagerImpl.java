/*
 * Keeps three injected maps, product group views by group name, web view registrations by name and
 * CAR view resources by URL, and keeps the group views in step as web views, services and CAR
 * resources come and go. Synchronized public methods hand off to private helpers that find or
 * create a group's ProductGroupView, merge content into it or remove content from it, and put it
 * back into the map. All setters need to have run before the methods that use these collaborators
 * are called.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.service.ServiceNotFoundConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceView;
import com.pb.spectrum.platform.server.config.api.webview.ServiceViewRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Manages web view registrations, grouping web views, service views and CAR view resources by product group.
 *
 * Service views are built on request from the registered stage metadata through the getServiceView method.
 */
public class WebViewConfigurationManagerImpl implements WebViewConfigurationManager {
  /**
   * Prefix of the translation URLs that CAR view resources add to their product group view.
   */
  private static final String VIEW_RESOURCE_URL = "services/rest/webview/resources/";
	/**
	 * Label keys take the form pb.products. + group + .label, or pb.products. + group + . +
	 * service + .label, with each name converted by convertName.
	 */
	private static final String PRODUCT_GROUP_NAMESPACE = "pb.products.";
	public static final String LABEL = ".label";
	private StageDescriptorProvider stageDescriptorProvider;
	private ServiceViewRegistrationBuilder serviceViewRegistrationBuilder;
	private Map<String, ProductGroupView> productViews;
	private Map<String, WebViewRegistration> webViews;
	private Map<String, CarViewResource> carViewResources;

	public void setStageDescriptorProvider(final StageDescriptorProvider stageDescriptorProvider) {
		this.stageDescriptorProvider = stageDescriptorProvider;
	}

	public void setServiceViewRegistrationBuilder(final ServiceViewRegistrationBuilder serviceViewRegistrationBuilder) {
		this.serviceViewRegistrationBuilder = serviceViewRegistrationBuilder;
	}

	public void setProductViews(final Map<String, ProductGroupView> productViews) {
		this.productViews = productViews;
	}

	public void setWebViews(final Map<String, WebViewRegistration> webViews) {
		this.webViews = webViews;
	}

	public void setCarViewResources(final Map<String, CarViewResource> carViewResources) {
		this.carViewResources = carViewResources;
	}

	/**
	 * Each call builds a new registration from the current stage metadata. A name with no stage
	 * gives ServiceNotFoundConfigurationException.
	 */
	public ServiceViewRegistration getServiceView(String name) throws ServiceNotFoundConfigurationException {
		ServiceViewRegistration serviceView = buildServiceView(name);

		if (serviceView == null) {
			throw new ServiceNotFoundConfigurationException("Unable to find service: " + name);
		} else {
			return serviceView;
		}
	}

	@SystemMethod
	public Collection<ProductGroupView> getProductViews() {
		return productViews.values();
	}

	@Override
	public synchronized void registerWebView(WebViewRegistration webView) {
		if(webView != null) {
			// The content is merged into the group view for the web view's product name, and that
			// group view is created if absent.
			webViews.put(webView.getName(), webView);
			addProductView(webView);
		}
	}

	@Override
	public synchronized void unregisterWebView(String webViewName) {
		assert webViewName != null : "webViewName cannot be null";
		// Only a name that was registered leads to removing its content from the group view; an
		// unknown name changes nothing.
		WebViewRegistration webView = webViews.remove(webViewName);
		if (webView != null) {
			removeProductView(webView);
		}

	}

	@Override
	public synchronized void registerService(final String productGroup, final String serviceName) {
		addServiceView(productGroup, serviceName);
	}

	@Override
	public synchronized void unregisterService(final String serviceName) {
		removeServiceView(serviceName);
	}

	@Override
	public synchronized void registerCarViewResources(Set<CarViewResource> resources) {
		for (CarViewResource resource : resources) {

			ProductGroupView productGroupView = getProductView(resource.getProductGroup());

			// For example, location loc, group Core and product Addr give
			// services/rest/webview/resources/loc/Core/Addr.
			String url = VIEW_RESOURCE_URL + resource.getLocation() + "/" + resource.getProductGroup() + "/" + resource.getProduct();

			// The contains check keeps the same URL from being added twice when several resources
			// share location, group and product.
			if (!productGroupView.getTranslationUrls().contains(url)) {
				productGroupView.addTranslationUrl(url);
				productViews.put(productGroupView.getProductName(), productGroupView);
			}

			// Resources are keyed by their toUrl form, which is the path readResource later looks
			// up.
			carViewResources.put(resource.toUrl(), resource);
		}

	}

	public CarViewResource readResource(String path) {
		return carViewResources.get(path);
	}

	private ServiceViewRegistration buildServiceView(String name) {
		// An unknown stage gives null, which getServiceView reports as not found.
		StageMetadata stageMetadata = stageDescriptorProvider.getStage(name);
		// An unknown stage gives null, which getServiceView reports as not found.
		if (stageMetadata == null) {
			return null;
		}

		String stageName = stageMetadata.getName();
		StageInterface stageInterface = stageMetadata.getStageInterface();

		return serviceViewRegistrationBuilder.build(stageName, stageInterface);
	}

	/**
	 * Gets a <code>ProductGroupView</code>.
	 *
	 * @param productGroupName
	 *            the product group name
	 * @return a <code>ProductGroupView</code>
	 */
	private ProductGroupView getProductView(String productGroupName) {
		// A null group falls back to Other Services, so stages without a group share one view, and
		// a missing view is created with a generated label key.
		if (productGroupName == null) {
			productGroupName = "Other Services";
		}

		ProductGroupView productGroupView = productViews.get(productGroupName);

		if (productGroupView == null) {
			productGroupView = addProductView(productGroupName);
		}

		return productGroupView;
	}

	/**
	 * An existing view is returned unchanged, so the label is used only the first time a name
	 * appears.
	 */
	private ProductGroupView addProductView(String productName, String productLabel) {
		ProductGroupView productView = productViews.get(productName);

		if (productView != null)
			return productView;

		productView = new ProductGroupView(productName, productLabel);
		productViews.put(productName, productView);
		return productView;
	}

	private ProductGroupView addProductView(String productName) {
		productName = productName != null ? productName : "Other Services";
		// For example, group Data Quality gives the label key pb.products.dataquality.label.
		return addProductView(productName, PRODUCT_GROUP_NAMESPACE + convertName(productName) + LABEL);
	}

	/**
	 * The first web view for a product becomes the group view itself. Later ones are merged into
	 * it, kind by kind.
	 */
	private void addProductView(WebViewRegistration webView) {
		ProductGroupView productView = productViews.get(webView.getProductName());

		if (productView == null) {
			productView = new ProductGroupView(webView);
			productViews.put(webView.getProductName(), productView);
		} else {
			productView.addServiceViews(webView.getServiceViews());
			productView.addStagePaletteItems(webView.getStagePalette());
			productView.addMetadataViews(webView.getMetadataViews());
			productView.addToolViews(webView.getToolViews());
			productView.addDatabaseResourceViews(webView.getDatabaseResourceViews());
			productView.addFileServerViews(webView.getFileServerViews());
			productView.addNgModules(webView.getNgModules());
			productView.addJavascriptUrls(webView.getJavascriptUrls());
			productView.addJavascriptModules(webView.getJavascriptModules());
			productView.addResourceConnectionViews(webView.getResourceConnectionViews());
			productView.addEntityPropertiesViews(webView.getEntityPropertiesViews());
			productViews.put(webView.getProductName(), productView);
		}
	}

	private void removeProductView(WebViewRegistration webView) {
		// If no group view exists for the product, getProductView creates an empty one, and it
		// stays in the map afterwards.
		ProductGroupView productGroupView = getProductView(webView.getProductName());
		if (webView.getServiceViews() != null){
			// Service views are removed by service name, and the other kinds by removing each
			// listed element.
			webView.getServiceViews().forEach(view -> productGroupView.removeServiceView(view.getServiceName()));
		}
		if (webView.getStagePalette() != null){
			webView.getStagePalette().forEach(view -> productGroupView.getStagePalette().remove(view));
		}
		if (webView.getMetadataViews() != null ){
			webView.getMetadataViews().forEach(view -> productGroupView.getMetadataViews().remove(view));
		}
		if (webView.getToolViews() != null ){
			webView.getToolViews().forEach(view -> productGroupView.getToolViews().remove(view));
		}
		if (webView.getDatabaseResourceViews() != null ){
			webView.getDatabaseResourceViews().forEach(view -> productGroupView.getDatabaseResourceViews().remove(view));
		}
		if (webView.getFileServerViews() != null ){
			webView.getFileServerViews().forEach(view -> productGroupView.getFileServerViews().remove(view));
		}
		if (productGroupView.getNgModules() != null ){
			productGroupView.getNgModules().removeAll(webView.getNgModules());
		}
		if (productGroupView.getJavascriptUrls() != null ){
			productGroupView.getJavascriptUrls().removeAll(webView.getJavascriptUrls());
		}
		if (productGroupView.getJavascriptModules() != null && webView.getJavascriptModules() != null ){
			productGroupView.getJavascriptModules().removeAll(webView.getJavascriptModules());
		}

		productViews.put(webView.getProductName(), productGroupView);
	}

	private void addServiceView(String productGroupName, String serviceName) {
		// A service already present in any group is left as it is, so registering it again under
		// another group neither moves it nor adds a copy.
		ServiceView serviceView = getProductGroupServiceView(serviceName);

		if (serviceView != null) {
			return;
		}

		// Blank or whitespace-only group names also fall back to Other Services here.
		productGroupName = productGroupName == null || productGroupName.trim().isEmpty() ? "Other Services" : productGroupName;
		ProductGroupView productView = getProductView(productGroupName);
		// For example, group Data Quality and service Validate Address give
		// pb.products.dataquality.validateaddress.label.
		productView.addServiceView(serviceName, PRODUCT_GROUP_NAMESPACE + convertName(productGroupName) + "." + convertName(serviceName) + LABEL);

		productViews.put(productGroupName, productView);
	}

	private void removeServiceView(String serviceName) {
		for (ProductGroupView productView : productViews.values()) {
			ServiceView serviceView = productView.getServiceView(serviceName);

			// The service is removed from every group that holds it, but views that carry a
			// template or a template URL are kept.
			if (serviceView != null && serviceView.getTemplate() == null && serviceView.getTemplateUrl() == null) {
				productView.removeServiceView(serviceName);
				productViews.put(productView.getProductName(), productView);
			}
		}

	}

	/**
	 * Returns the first match found while iterating the groups in the map's order.
	 */
	private ServiceView getProductGroupServiceView(String serviceName) {
		for (ProductGroupView productView : productViews.values()) {
			ServiceView serviceView = productView.getServiceView(serviceName);

			if (serviceView != null) {
				return serviceView;
			}
		}

		return null;
	}

	private String convertName(String name) {
		assert name != null : "Name cannot be null";
		// Only case and spaces change, so Geo Code becomes geocode while Geo-Code becomes
		// geo-code.
		return name.toLowerCase().replace(" ", "");
	}
}
