// Stand-in for the host's contract of what the WAR deployer calls back for each web application.
package com.pb.spectrum.platform.server.common.servlet;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.servlet.jetty.WebApplication;

public interface WebAppDeployer {
    void deploy(WebApplication webApplication) throws DeploymentException;

    void undeploy(WebApplication webApplication) throws DeploymentException;
}
