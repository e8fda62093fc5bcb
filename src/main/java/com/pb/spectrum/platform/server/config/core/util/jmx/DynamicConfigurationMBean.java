/*
 * Exposes an AttributeSource as a JMX dynamic MBean on the platform MBean server. Attribute reads
 * and writes go straight to the source. getMBeanInfo builds its metadata from the source's
 * attribute list and marks every attribute readable and writable. Spring calls afterPropertiesSet
 * to register the bean and destroy to unregister it, both under the object name built by
 * objectName. The source must be set before either callback, because every method reads it.
 */
package com.pb.spectrum.platform.server.config.core.util.jmx;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.PropertyEditorRegistrySupport;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Generic Spring DynamicMBean backed by an {@link AttributeSource}
 */
public class DynamicConfigurationMBean extends PropertyEditorRegistrySupport
    implements DynamicMBean, InitializingBean, DisposableBean
{
    private static final Logger logger = LoggerFactory.getLogger(DynamicConfigurationMBean.class);
    /**
     * Key property of the object name: for example, domain "a.b" and name "Cfg" give
     * "a.b:manager=Cfg".
     */
    private static final String DEFAULT_KEY = "manager";

    /**
     * Set through setAttributeSource before Spring's init callback; every method dereferences it
     * without a null check.
     */
    private AttributeSource attributeSource;

    /**
     * Sets the attribute source this MBean exposes
     *
     * @param attributeSource Attribute source to set
     */
    public void setAttributeSource(AttributeSource attributeSource)
    {
        this.attributeSource = attributeSource;
    }

    @Override
    public Object getAttribute(String attribute)
    {
        return attributeSource.getAttribute(attribute);
    }

    @Override
    public void setAttribute(Attribute attribute)
    {
        attributeSource.setAttribute(attribute.getName(), attribute.getValue());
    }

    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        // Reads each name through getAttribute, so the result keeps the request order and includes
        // null values as they come back.
        List<Attribute> attributeValues = new ArrayList<>();
        for (String attribute : attributes)
        {
            Object value = getAttribute(attribute);
            attributeValues.add(new Attribute(attribute, value));
        }
        return new AttributeList(attributeValues);
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        // Applies the attributes in list order; if the source throws part way, the attributes
        // before it stay applied.
        for (Attribute attribute : attributes.asList())
        {
            setAttribute(attribute);
        }
        // Returns the input list unchanged, which reports every attribute as set.
        return attributes;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
    {
        // getMBeanInfo declares no operations, so every invocation ends here.
        throw new UnsupportedOperationException("No operations registered");
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        logger.debug("Getting MBean info for " + attributeSource.getName());
        List<MBeanAttributeInfo> attributeInfos = new ArrayList<>();
        List<AttributeInfo> attributeInfoList = attributeSource.listAttributes();
        attributeInfoList.forEach(attribute ->
                                  {
                                      // The last flag is true only when the type is exactly
                                      // Boolean.class, so a primitive boolean attribute is not
                                      // marked as an "is" getter.
                                      MBeanAttributeInfo info = new MBeanAttributeInfo(attribute.getName(),
                                                                                       attribute.getType()
                                                                                           .getTypeName(),
                                                                                       attribute.getDescription(),
                                                                                       true,
                                                                                       true,
                                                                                       Boolean.class.equals(
                                                                                           attribute.getType()));
                                      attributeInfos.add(info);
                                  });

        // The MBeanInfo class name is domain:name, for example "a.b:Cfg", not a Java class name.
        String className = attributeSource.getDomain() + ":" + attributeSource.getName();
        // The null arguments mean no constructors, operations or notifications are declared.
        return new MBeanInfo(className,
                             attributeSource.getDescription(),
                             attributeInfos.toArray(new MBeanAttributeInfo[0]),
                             null,
                             null,
                             null);
    }


    @Override
    public void afterPropertiesSet()
        throws Exception
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // The platform server refuses a second registration under the same name, so two beans
        // whose sources share a domain and name cannot both start.
        mBeanServer.registerMBean(this, objectName());
    }

    @Override
    public void destroy()
        throws Exception
    {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Unregisters under a name rebuilt from the source, so getDomain and getName must return
        // the same values as at registration.
        mBeanServer.unregisterMBean(objectName());
    }

    private ObjectName objectName()
        throws Exception
    {
        return new ObjectName(attributeSource.getDomain(),
                              DEFAULT_KEY,
                              attributeSource.getName());
    }
}
