// Stand-in for the host's post-processor that registers converter factory beans with the manager.
package com.pb.spectrum.platform.server.common.types;

import com.g1.dcg.stage.type.TypeConverterFactory;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class TypeConverterFactoryPostProcessor implements BeanPostProcessor {
    private final TypeConverterFactoryManager manager;

    public TypeConverterFactoryPostProcessor(TypeConverterFactoryManager manager) {
        this.manager = manager;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof TypeConverterFactory && !(bean instanceof TypeConverterFactoryManager)) {
            manager.register((TypeConverterFactory) bean);
        }
        return bean;
    }
}
