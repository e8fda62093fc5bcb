package com.pb.spectrum.platform.server.config.core;

import org.springframework.context.ConfigurableApplicationContext;

/** The started program's contexts, shared by the tests of one run. */
public final class ServerContext {
    private static ConfigurableApplicationContext context;

    private ServerContext() {
    }

    public static synchronized ConfigurableApplicationContext get() {
        if (context == null) {
            context = ConfigurationServer.start();
        }
        return context;
    }

    public static <T> T bean(String name, Class<T> type) {
        return get().getBean(name, type);
    }
}
