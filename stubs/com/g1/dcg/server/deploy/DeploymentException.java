// Stand-in for the host's deployment failure.
package com.g1.dcg.server.deploy;

public class DeploymentException extends Exception {
    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
