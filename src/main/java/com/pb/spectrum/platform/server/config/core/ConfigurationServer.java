package com.pb.spectrum.platform.server.config.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the configuration core: loads the host's context and the managers' context, whose beans
 * start their managers and export the managed resources over JMX, and runs until stopped.
 */
public final class ConfigurationServer {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationServer.class);
    public static final String[] CONTEXTS = {"classpath:host-context.xml", "classpath:config-core-context.xml"};

    private ConfigurationServer() {
    }

    public static ConfigurableApplicationContext start() {
        ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONTEXTS);
        context.registerShutdownHook();
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        log.info("Configuration server started");
        Thread.currentThread().join();
    }
}
