// Stand-in for the host's lifecycle driver: once the contexts are refreshed it calls initialize()
// on every Lifecycle bean, and deinitialize() when they close.
package com.pb.spectrum.api.lifecycle;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class LifecycleInitializer implements ApplicationListener<ApplicationEvent> {

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            for (Lifecycle bean : beans(((ContextRefreshedEvent) event).getApplicationContext())) {
                try {
                    bean.initialize();
                } catch (Exception e) {
                    throw new IllegalStateException("Unable to initialize " + bean, e);
                }
            }
        } else if (event instanceof ContextClosedEvent) {
            beans(((ContextClosedEvent) event).getApplicationContext()).forEach(Lifecycle::deinitialize);
        }
    }

    private static java.util.Collection<Lifecycle> beans(ApplicationContext context) {
        return context.getBeansOfType(Lifecycle.class).values();
    }
}
