// Stand-in for the host's deployment service: polls the deployment folder and offers each new or
// changed file to the Deployer beans of the program's context (in their definition order), the
// first that accepts it deploying it; a file removed (or changed) is undeployed by the deployer
// that took it. Files no deployer accepts are left alone and logged. Polling runs from the host's
// initialize to deinitialize; scan() is one pass.
package com.g1.dcg.server.deploy;

import com.pb.spectrum.api.lifecycle.Lifecycle;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DeploymentService implements ApplicationContextAware, Lifecycle {
    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);

    private record Seen(long modified, Deployer deployer) {
    }

    private final Map<File, Seen> seen = new HashMap<>();
    private File deployDirectory = new File("deploy");
    private long pollInterval = 2000;
    private ApplicationContext context;
    private ScheduledExecutorService poller;

    public void setDeployDirectory(File deployDirectory) {
        this.deployDirectory = deployDirectory;
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public synchronized void initialize() {
        deployDirectory.mkdirs();
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "deployment-service");
            thread.setDaemon(true);
            return thread;
        });
        poller.scheduleWithFixedDelay(this::scan, 0, pollInterval, TimeUnit.MILLISECONDS);
        log.info("Watching deployment folder {}", deployDirectory.getAbsolutePath());
    }

    @Override
    public synchronized void deinitialize() {
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
    }

    /** One pass over the deployment folder. */
    public synchronized void scan() {
        File[] files = deployDirectory.listFiles(File::isFile);
        Set<File> present = files == null ? Set.of() : Set.of(files);
        for (Iterator<Map.Entry<File, Seen>> it = seen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<File, Seen> entry = it.next();
            if (!present.contains(entry.getKey()) || entry.getKey().lastModified() != entry.getValue().modified()) {
                it.remove();
                if (entry.getValue().deployer() != null) {
                    try {
                        entry.getValue().deployer().undeploy(url(entry.getKey()));
                        log.info("Undeployed {}", entry.getKey().getName());
                    } catch (Exception e) {
                        log.error("Unable to undeploy " + entry.getKey(), e);
                    }
                }
            }
        }
        for (File file : present) {
            seen.computeIfAbsent(file, f -> new Seen(f.lastModified(), deploy(f)));
        }
    }

    private Deployer deploy(File file) {
        try {
            URL url = url(file);
            for (Deployer deployer : context.getBeansOfType(Deployer.class).values()) {
                if (deployer.accepts(url)) {
                    deployer.deploy(url);
                    log.info("Deployed {}", file.getName());
                    return deployer;
                }
            }
            log.warn("No deployer accepts {}; left alone", file.getName());
        } catch (Exception e) {
            log.error("Unable to deploy " + file, e);
        }
        return null;
    }

    private static URL url(File file) throws Exception {
        return file.getAbsoluteFile().toURI().toURL();
    }
}
