// Stand-in for the host's JMX bean locator: answers from the beans of the context it is created in.
package com.pb.spectrum.platform.server.common.jmx;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;

public class DCGBeanLocator implements BeanFactoryAware {
    private ListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @ManagedOperation(description = "The names of the beans")
    public String[] getBeanNames() {
        return beanFactory.getBeanDefinitionNames();
    }

    @ManagedOperation(description = "The class of the named bean")
    public String getBeanClassName(String name) {
        return beanFactory.getType(name).getName();
    }
}
