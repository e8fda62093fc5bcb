package com.pb.spectrum.platform.server.config.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Starts the configuration core: loads the host's context and the managers' context, whose beans
 * start their managers and export the managed resources over JMX, and runs until stopped.
 */
public final class ConfigurationServer {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationServer.class);
    public static final String[] CONTEXTS = {"classpath:host-context.xml", "classpath:config-core-context.xml"};

    private ConfigurationServer() {
    }

    /** The host starts its managers as its system user (privileged role admin), as their @SystemMethod starts expect. */
    public static ConfigurableApplicationContext start() {
        // Keep the caller's security context so that the finally block can put it back. The system
        // identity then never stays on this thread after start returns or throws.
        SecurityContext caller = SecurityContextHolder.getContext();
        // The system user with role admin is set before the contexts load, because their beans
        // start the managers while the contexts refresh.
        SecurityContextHolder.setContext(new SecurityContextImpl(
                new UsernamePasswordAuthenticationToken("system", null, AuthorityUtils.createAuthorityList("admin"))));
        try {
            ConfigurableApplicationContext context = new ClassPathXmlApplicationContext(CONTEXTS);
            // Closes both contexts when the JVM shuts down, which is the only way main ends.
            context.registerShutdownHook();
            return context;
        } finally {
            SecurityContextHolder.setContext(caller);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        log.info("Configuration server started");
        // A thread waiting on itself never returns, so the server runs until the JVM is stopped.
        Thread.currentThread().join();
    }
}
