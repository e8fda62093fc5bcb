package com.pb.spectrum.platform.server.config.core.util.jmx;

import com.pb.spectrum.platform.server.common.jmx.DCGBeanLocator;

import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Bean locator for Configuration Manager.
 *
 * @see org.springframework.jmx.export.MBeanExporter
 * @see org.springframework.jmx.export.annotation.ManagedResource
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=BeanLocator",
                 description = "Configuration Bean Locator")
public class ConfigurationJMXBeanLocator extends DCGBeanLocator
{

}
