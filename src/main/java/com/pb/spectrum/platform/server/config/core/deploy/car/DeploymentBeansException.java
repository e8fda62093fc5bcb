/*
 * Spring BeansException carrying a message and cause for deployment-time bean failures.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import org.springframework.beans.BeansException;

public class DeploymentBeansException extends BeansException {

  public DeploymentBeansException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
