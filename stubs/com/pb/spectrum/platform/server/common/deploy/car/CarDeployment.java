// Stand-in for the host's base of a CAR deployment. deploy() makes the CAR's context (its class loader,
// named by getContextName()), lets the subclass add its items, loads the CAR's bean files
// (META-INF/deploy/*.xml but beanregistry.xml, which describes the runtime side), refreshes the context
// and hands the deployment to each installer that accepts it; undeploy() reverses that.
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.io.File;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.Collection;
import java.util.function.Supplier;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.context.support.GenericApplicationContext;

public abstract class CarDeployment {
    protected Object debugRegistrar;
    protected Supplier<HttpClient> httpClientFactory = HttpClient::newHttpClient;
    private final CarInfo carInfo;
    private GenericApplicationContext appContext;

    protected CarDeployment(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    public CarMetadata getCarMetadata() {
        return carInfo.carMetadata();
    }

    public URL getUrl() {
        return carInfo.url();
    }

    public String getName() {
        return getCarMetadata().getName();
    }

    public String getProductGroup() {
        return getCarMetadata().getProductGroup();
    }

    public ModuleInfo getModuleInfo() {
        return carInfo.moduleInfo();
    }

    public ApplicationContext getAppContext() {
        return appContext;
    }

    protected String getContextName() {
        return getName();
    }

    protected abstract void deployItems(GenericApplicationContext appContext) throws DeploymentException;

    protected abstract void undeployItems(GenericApplicationContext appContext);

    public void deploy(Collection<Installer> installers) throws DeploymentException {
        appContext = new GenericApplicationContext();
        appContext.setClassLoader(carInfo.classLoader());
        appContext.setDisplayName(getContextName());
        deployItems(appContext);
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(appContext);
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        File[] beanFiles = new File(getUrl().getFile(), "META-INF/deploy").listFiles((dir, fileName) -> fileName.endsWith(".xml") && !fileName.equals("beanregistry.xml"));
        for (File beanFile : beanFiles == null ? new File[0] : beanFiles) {
            reader.loadBeanDefinitions(new FileSystemResource(beanFile));
        }
        try {
            appContext.refresh();
        } catch (RuntimeException e) {
            throw new DeploymentException("Unable to deploy CAR " + getName(), e);
        }
        for (Installer installer : installers) {
            if (installer.accepts(this)) {
                installer.install(this);
            }
        }
    }

    public void undeploy(Collection<Installer> installers) throws DeploymentException {
        for (Installer installer : installers) {
            if (installer.accepts(this)) {
                installer.uninstall(this);
            }
        }
        undeployItems(appContext);
        appContext.close();
    }
}
