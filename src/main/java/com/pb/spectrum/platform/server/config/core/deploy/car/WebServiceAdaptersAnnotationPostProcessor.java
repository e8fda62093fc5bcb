/*
 * Spring bean post-processor that links annotated web service validators to the REST adapter
 * configuration manager. Before a bean initializes, its class annotations decide whether it is
 * registered as an input validator, an output validator or both; before destruction the same
 * checks unregister it. requiresDestruction limits the destruction callback to beans with either
 * annotation, and the manager must be set before any bean is processed.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterValidator;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class WebServiceAdaptersAnnotationPostProcessor implements DestructionAwareBeanPostProcessor {

  /**
   * Injected through the setter; while unset, register and unregister calls fail and surface as
   * DeploymentBeansException.
   */
  private RESTAdapterConfigurationManager adapterConfigurationManager;

  public void setAdapterConfigurationManager(RESTAdapterConfigurationManager adapterConfigurationManager) {
    this.adapterConfigurationManager = adapterConfigurationManager;
  }

  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    try {
      // Only annotations on the bean's runtime class are checked; a bean annotated but not
      // implementing the matching validator interface fails the cast, and that error is wrapped
      // with the bean name.
      WebServiceInputAdapterValidator inputAdapterValidator = bean.getClass().getAnnotation(WebServiceInputAdapterValidator.class);
      if (inputAdapterValidator != null) {
        this.adapterConfigurationManager.register((InputAdapterValidator)bean);
      }

      WebServiceOutputAdapterValidator outputAdapterValidator = bean.getClass().getAnnotation(WebServiceOutputAdapterValidator.class);
      if (outputAdapterValidator != null) {
        this.adapterConfigurationManager.register((OutputAdapterValidator)bean);
      }
    } catch (Exception e) {
      throw new DeploymentBeansException("Error while registering web service input/output validators: " + beanName, e);
    }

    // The same instance is returned, so registration never replaces or wraps the bean.
    return bean;
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    // Nothing to do after initialization, since registration already happened before it.
    return bean;
  }

  @Override
  public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
    // Mirrors registration: each annotation present triggers the matching unregister, and failures
    // are wrapped the same way.
    try {
      WebServiceInputAdapterValidator inputAdapterValidator = bean.getClass().getAnnotation(WebServiceInputAdapterValidator.class);
      if (inputAdapterValidator != null) {
        this.adapterConfigurationManager.unregister((InputAdapterValidator)bean);
      }

      WebServiceOutputAdapterValidator outputAdapterValidator = bean.getClass().getAnnotation(WebServiceOutputAdapterValidator.class);
      if (outputAdapterValidator != null) {
        this.adapterConfigurationManager.unregister((OutputAdapterValidator)bean);
      }
    } catch (Exception e) {
      throw new DeploymentBeansException("Error while unregistering web service input/output validators: " + beanName, e);
    }
  }

  @Override
  public boolean requiresDestruction(Object bean) {
    // True when either annotation is present, so Spring calls postProcessBeforeDestruction only
    // for beans that could have been registered.
    WebServiceInputAdapterValidator inputAdapterValidator = bean.getClass().getAnnotation(WebServiceInputAdapterValidator.class);
    WebServiceOutputAdapterValidator outputAdapterValidator = bean.getClass().getAnnotation(WebServiceOutputAdapterValidator.class);

    return inputAdapterValidator != null || outputAdapterValidator != null;
  }

}
