package com.pb.spectrum.platform.server.config.core;

import com.g1.dcg.server.deploy.DeploymentService;

import java.nio.file.Path;

import org.springframework.context.ConfigurableApplicationContext;

/** The started program's contexts, shared by the tests of one run. */
public final class ServerContext {
    /**
     * Null until the first get(); nothing here closes it, so beans and the data they hold carry
     * over from one test to the next.
     */
    private static ConfigurableApplicationContext context;

    private ServerContext() {
    }

    /**
     * Synchronized so that concurrent first calls start the program only once.
     */
    public static synchronized ConfigurableApplicationContext get() {
        if (context == null) {
            context = ConfigurationServer.start();
        }
        return context;
    }

    public static <T> T bean(String name, Class<T> type) {
        return get().getBean(name, type);
    }

    /** A deployment service that scans the folder and hands what it finds to the started program's deployers. */
    public static DeploymentService deploymentService(Path dir) {
        DeploymentService service = new DeploymentService();
        service.setDeployDirectory(dir.toFile());
        service.setApplicationContext(get());
        return service;
    }
}
