// Stand-in for the host's debug post-processor of CAR beans. Plain: no debugger here, beans pass unchanged.
package com.pb.spectrum.platform.server.common.debug;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class DebugManagerBeanPostProcessor implements BeanPostProcessor {
    public void setDebugRegistrar(Object debugRegistrar) {
    }
}
