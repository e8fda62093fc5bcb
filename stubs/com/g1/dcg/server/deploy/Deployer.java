// Stand-in for the host's deployer contract: takes the files dropped into the deploy folder.
package com.g1.dcg.server.deploy;

import java.net.URL;

public interface Deployer {
    boolean accepts(URL url);

    void deploy(URL url) throws DeploymentException;

    void undeploy(URL url) throws DeploymentException;
}
