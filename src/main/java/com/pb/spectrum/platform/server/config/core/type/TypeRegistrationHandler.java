/*
 * Loads type bean definitions from one XML resource at a time, each into a fresh Spring context of
 * its own. All setters must be called before registerResource. That method builds the context,
 * attaches three bean post-processors made from the type, conversion and REST adapter managers,
 * registers the two JSON mappers under fixed bean names, reads the XML and refreshes the context.
 */
package com.pb.spectrum.platform.server.config.core.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.config.core.deploy.car.type.ComplexTypesConfigurationPostProcessor;
import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

public class TypeRegistrationHandler {
    private TypeConfigurationManager typeConfigurationManager;
    private ConversionConfigurationManager conversionConfigurationManager;
    private RESTAdapterConfigurationManager adapterConfigurationManager;
    private ObjectMapper jsonObjectMapper;
    private ObjectMapper jsonDataBeanObjectMapper;


    public void setTypeConfigurationManager(TypeConfigurationManager typeConfigurationManager) {
        this.typeConfigurationManager = typeConfigurationManager;
    }

    public void setConversionConfigurationManager(ConversionConfigurationManager conversionConfigurationManager) {
        this.conversionConfigurationManager = conversionConfigurationManager;
    }

    public void setAdapterConfigurationManager(RESTAdapterConfigurationManager adapterConfigurationManager) {
        this.adapterConfigurationManager = adapterConfigurationManager;
    }

    public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
        this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
    }



    /**
     * Loads the type bean definitions from the resource into a new application context
     * and refreshes it.
     *
     * @param resource
     * @param typesClassLoader
     */
    public void registerResource(Resource resource, ClassLoader typesClassLoader) {
        GenericApplicationContext applicationContext = new GenericApplicationContext();
        // A new context is made on every call, and the resource description in its name tells the
        // contexts apart.
        applicationContext.setDisplayName("Types-" + resource.getDescription());

        // Bean classes named in the XML are resolved through this loader.
        applicationContext.setClassLoader(typesClassLoader);

        ComplexTypesConfigurationPostProcessor ctpp = new ComplexTypesConfigurationPostProcessor(typeConfigurationManager, conversionConfigurationManager);
        // Post-processors must be added before refresh. Spring applies them, in the order they
        // were added, to every bean the refresh creates.
        applicationContext.getBeanFactory().addBeanPostProcessor(ctpp);

        TypeConverterFactoryPostProcessor tcfpp = new TypeConverterFactoryPostProcessor(conversionConfigurationManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(tcfpp);

        WebServiceAdaptersAnnotationPostProcessor wsaap = new WebServiceAdaptersAnnotationPostProcessor();
        wsaap.setAdapterConfigurationManager(adapterConfigurationManager);
        applicationContext.getBeanFactory().addBeanPostProcessor(wsaap);
        // Registered as ready-made singletons under these names so bean definitions in the XML can
        // refer to them. Spring rejects a null object here, so both mappers must be set.
        applicationContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", jsonObjectMapper);
        applicationContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);

        XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        // The XML is read without DTD or schema validation.
        xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        xmlReader.loadBeanDefinitions(resource);

        // Refresh instantiates the resource's non-lazy singletons, and that is when the
        // post-processors run. A GenericApplicationContext accepts only one refresh.
        applicationContext.refresh();
    }
}
