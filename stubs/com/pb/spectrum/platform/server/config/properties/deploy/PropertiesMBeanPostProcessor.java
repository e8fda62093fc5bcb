// Stand-in for the host's post-processor exporting CAR property beans as MBeans. Plain: beans pass unchanged.
package com.pb.spectrum.platform.server.config.properties.deploy;

import com.pb.spectrum.platform.server.common.api.deploy.DeploymentRegistrar;
import com.pb.spectrum.platform.server.config.properties.PropertiesMBeanFactory;

import java.io.File;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class PropertiesMBeanPostProcessor implements BeanPostProcessor {
    public void setDeploymentRegistrar(DeploymentRegistrar<BeanPostProcessor> deploymentRegistrar) {
    }

    public void setPropertiesMBeanFactory(PropertiesMBeanFactory propertiesMBeanFactory) {
    }

    public void setContainerPath(File containerPath) {
    }
}
