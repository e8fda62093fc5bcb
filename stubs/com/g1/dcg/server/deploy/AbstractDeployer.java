// Stand-in for the host's base of deployers: started and stopped with the host; stopping
// undeploys everything the deployer holds.
package com.g1.dcg.server.deploy;

public abstract class AbstractDeployer implements Deployer {

    public void start() {
    }

    public void stop() throws DeploymentException {
        undeployAll();
    }

    protected abstract void undeployAll() throws DeploymentException;
}
