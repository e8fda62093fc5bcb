// Stand-in for the host's WAR deployer: takes the .war files dropped into the deployment folder (no
// web server here) and tells its listeners of each web application deployed or undeployed.
package com.pb.spectrum.platform.server.common.servlet.jetty;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.servlet.WebAppDeployer;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WARDeployer implements Deployer {
    private final List<WebAppDeployer> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(WebAppDeployer listener) {
        listeners.add(listener);
    }

    public void unregisterListener(WebAppDeployer listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean accepts(URL url) {
        return url.getPath().endsWith(".war");
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        for (WebAppDeployer listener : listeners) {
            listener.deploy(new WebApplication(url));
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException {
        for (WebAppDeployer listener : listeners) {
            listener.undeploy(new WebApplication(url));
        }
    }
}
