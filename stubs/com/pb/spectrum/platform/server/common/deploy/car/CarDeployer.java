// Stand-in for the host's CAR deployer: takes the .car files of the deployment folder, unpacks each into
// a directory of the work folder (named after the file), makes its deployment through the module's
// factory (the CAR's product group is its manifest's Implementation-Title) and deploys it with the
// installers, as the host's system user and with the CAR's own class loader (over its root folder and the
// jars of its lib/ folder, named after the CAR in the class-loader manager while it is deployed) as the
// thread's context class loader; a .car removed from the folder is undeployed.
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class CarDeployer extends AbstractDeployer {
    private final Map<URL, CarDeployment> deployments = new ConcurrentHashMap<>();
    private CarDeploymentFactory carDeploymentFactory;
    private List<Installer> installers;
    private ClassLoaderManager classLoaderManager;
    private final File workDirectory = new File("cars");

    public void setCarDeploymentFactory(CarDeploymentFactory carDeploymentFactory) {
        this.carDeploymentFactory = carDeploymentFactory;
    }

    public void setInstallers(List<Installer> installers) {
        this.installers = installers;
    }

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    /** The deployment of the CAR of that name, if deployed. */
    public CarDeployment getDeployment(String name) {
        return deployments.values().stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean accepts(URL url) {
        return url.getPath().endsWith(".car");
    }

    /** The host's deployer work, done as its system user (privileged role admin). */
    private interface Work {
        void run() throws DeploymentException;
    }

    private static void asSystem(Work work) throws DeploymentException {
        SecurityContext caller = SecurityContextHolder.getContext();
        SecurityContextHolder.setContext(new SecurityContextImpl(
            new UsernamePasswordAuthenticationToken("system", null, AuthorityUtils.createAuthorityList("admin"))));
        try {
            work.run();
        } finally {
            SecurityContextHolder.setContext(caller);
        }
    }

    /** Runs the work with the named CAR's class loader as the thread's context class loader. */
    private void withCarClassLoader(String name, Work work) throws DeploymentException {
        Thread thread = Thread.currentThread();
        ClassLoader caller = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoaderManager.getNamedClassLoader(name));
        try {
            work.run();
        } finally {
            thread.setContextClassLoader(caller);
        }
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        asSystem(() -> unpackAndDeploy(url));
    }

    private void unpackAndDeploy(URL url) throws DeploymentException {
        File car = new File(url.getPath());
        String name = car.getName().substring(0, car.getName().length() - ".car".length());
        try (JarFile jar = new JarFile(car)) {
            Path dir = workDirectory.toPath().resolve(name).toAbsolutePath();
            FileUtils.deleteDirectory(dir.toFile());
            for (ZipEntry entry : Collections.list(jar.entries())) {
                Path target = dir.resolve(entry.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new IOException("Entry outside the archive: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = jar.getInputStream(entry)) {
                        Files.copy(in, target);
                    }
                }
            }
            Manifest manifest = jar.getManifest();
            String group = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Title");
            URL root = dir.toUri().toURL();
            List<URL> classPath = new ArrayList<>(List.of(root));
            File[] jars = dir.resolve("lib").toFile().listFiles((folder, fileName) -> fileName.endsWith(".jar"));
            for (File lib : jars == null ? new File[0] : jars) {
                classPath.add(lib.toURI().toURL());
            }
            CarInfo info = new CarInfo(new CarMetadata(name, group), root,
                new ModuleInfo(dir.toString(), Map.of()), classLoaderManager.createNamedClassLoader(name, classPath.toArray(URL[]::new)));
            try {
                withCarClassLoader(name, () -> {
                    CarDeployment deployment = carDeploymentFactory.create(info);
                    deployment.deploy(installers);
                    deployments.put(url, deployment);
                });
            } catch (DeploymentException | RuntimeException e) {
                classLoaderManager.removeNamedClassLoader(name);
                throw e;
            }
        } catch (IOException e) {
            throw new DeploymentException("Unable to read CAR " + url, e);
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException {
        CarDeployment deployment = deployments.remove(url);
        if (deployment != null) {
            try {
                asSystem(() -> withCarClassLoader(deployment.getName(), () -> deployment.undeploy(installers)));
            } finally {
                classLoaderManager.removeNamedClassLoader(deployment.getName());
            }
        }
    }

    @Override
    protected void undeployAll() throws DeploymentException {
        for (URL url : List.copyOf(deployments.keySet())) {
            undeploy(url);
        }
    }
}
