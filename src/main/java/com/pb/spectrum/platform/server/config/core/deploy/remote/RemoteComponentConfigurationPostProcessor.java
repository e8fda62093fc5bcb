/*
 * Registers a product resource module for each ProductResourceSpecification bean once Spring has
 * initialized it, and passes every other bean through untouched. Java properties and environment
 * variables start from the specification's common maps and are then overlaid with its Windows or
 * Unix maps, chosen from the os.name system property. The module is tied to a product built from
 * productName, so both setters must be called before any specification bean is processed.
 */
package com.pb.spectrum.platform.server.config.core.deploy.remote;

import com.g1.dcg.component.remote.ProductResourceSpecification;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Spring Bean Post Processor that will automatically configure remote components discovered by looking at the
 * ProductResourceSpecification instances.
 */
public class RemoteComponentConfigurationPostProcessor implements BeanPostProcessor {
    private static final String OS_NAME = "os.name";
    private static final String WIN = "win";

    private ProductResourceConfigurationManager productResourceConfigurationManager;
    private String productName;

    public void setProductResourceConfigurationManager(
            final ProductResourceConfigurationManager productResourceConfigurationManager) {
        this.productResourceConfigurationManager = productResourceConfigurationManager;
    }

    public void setProductName(final String productName) {
        this.productName = productName;
    }

    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        if (bean instanceof ProductResourceSpecification) {
            final ProductResourceSpecification productResourceSpecification = (ProductResourceSpecification) bean;
            // A non-null map from the getter is used as is and the platform entries are written
            // into it; a null map is replaced by a new empty HashMap.
            final Map<String, String> javaProperties = productResourceSpecification.getJavaProperties() != null ?
                    productResourceSpecification.getJavaProperties() : new HashMap<String, String>();
            final Map<String, String> environmentVariables = productResourceSpecification.getEnvironmentVariables() != null ?
                    productResourceSpecification.getEnvironmentVariables() : new HashMap<String, String>();
            final int replyTimeout = productResourceSpecification.getReplyTimeout();

            // Lower-casing makes the prefix test ignore case, e.g. "Windows Server" becomes
            // "windows server" and starts with "win"; any other name, such as "linux" or "mac os
            // x", takes the Unix branch.
            final String os = System.getProperty(OS_NAME).toLowerCase();
            if (os.startsWith(WIN)) {
                if(productResourceSpecification.getWindowsEnvironmentVariables() != null) {
                    // putAll replaces values for keys already present, so a platform-specific
                    // entry overrides a common entry of the same name.
                    environmentVariables.putAll(productResourceSpecification.getWindowsEnvironmentVariables());
                }
                if(productResourceSpecification.getWindowsJavaProperties() != null) {
                    javaProperties.putAll(productResourceSpecification.getWindowsJavaProperties());
                }
            } else {
                if(productResourceSpecification.getUnixEnvironmentVariables() != null) {
                    environmentVariables.putAll(productResourceSpecification.getUnixEnvironmentVariables());
                }
                if(productResourceSpecification.getUnixJavaProperties() != null) {
                    javaProperties.putAll(productResourceSpecification.getUnixJavaProperties());
                }
            }

            // Both constructor arguments are productName, so every module registered by this
            // processor points at the same product name.
            final ProductResourceProduct product = new ProductResourceProduct(productName, productName);

            final ProductResourceModule module = new ProductResourceModule(
                    productResourceSpecification.getName(),
                    productResourceSpecification.getLabel(),
                    productResourceSpecification.isSingleton(), productResourceSpecification.getMaxActive(),
                    productResourceSpecification.getMinimumMemory(),
                    productResourceSpecification.getMaximumMemory(), productResourceSpecification.getVmargs(),
                    javaProperties, environmentVariables, replyTimeout, product);

            productResourceConfigurationManager.register(module);

        }

        // Returns the original bean, so Spring keeps using the specification instance unchanged.
        return bean;
    }
}
