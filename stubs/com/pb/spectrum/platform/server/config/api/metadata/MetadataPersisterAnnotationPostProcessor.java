// Stand-in for the host's post-processor that registers every bean annotated as a metadata persister
// with the platform metadata manager.
package com.pb.spectrum.platform.server.config.api.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class MetadataPersisterAnnotationPostProcessor implements BeanPostProcessor {
    private PlatformMetadataConfigurationManager platformMetadataConfigurationProvider;

    public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationManager provider) {
        this.platformMetadataConfigurationProvider = provider;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof MetadataPersister && bean.getClass().isAnnotationPresent(EntityMetadataPersister.class)) {
            platformMetadataConfigurationProvider.registerMetadataPersister((MetadataPersister<?>) bean);
        }
        return bean;
    }
}
