// Stand-in for the host's installer of deployed items: the deployer asks accepts, then installs.
package com.g1.dcg.server.deploy;

public interface Installer {

    boolean accepts(Object obj);

    void install(Object obj) throws DeploymentException;

    void uninstall(Object obj) throws DeploymentException;
}
