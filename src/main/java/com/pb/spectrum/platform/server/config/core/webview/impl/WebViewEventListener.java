/*
 * Subscribes to stage descriptor registered and unregistered events and passes service stages on
 * to the web view configuration manager, which adds or removes their service views. Both setters
 * have to run before start, and stop unsubscribes the same two event types. Stages that are not
 * services are logged and then ignored.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides stage registration and unregistration event listening.
 */
public class WebViewEventListener implements EventListener<StageDescriptorEvent> {
    private static final Logger logger = LoggerFactory.getLogger(WebViewEventListener.class);

    private ProductEventRuntimePublisher eventDispatcher;
    private WebViewConfigurationManager webViewConfigurationManager;

  public void setEventDispatcher(final ProductEventRuntimePublisher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  public void setWebViewConfigurationManager(final WebViewConfigurationManager webViewConfigurationManager) {
    this.webViewConfigurationManager = webViewConfigurationManager;
  }

  /**
	 * Starts the stage registration listeners.
	 */
	public void start() {
		// Subscribing to both concrete event classes is what routes them to handleEvent, which
		// ignores any other subtype.
		eventDispatcher.registerListener(this, StageDescriptorRegisteredEvent.class);
		eventDispatcher.registerListener(this, StageDescriptorUnregisteredEvent.class);
	}

	/**
	 * Stops the stage registration listeners.
	 */
	public void stop() {
		// The same listener and event classes that start used must be passed here for the
		// subscriptions to be removed.
		eventDispatcher.unregisterListener(this, StageDescriptorRegisteredEvent.class);
		eventDispatcher.unregisterListener(this, StageDescriptorUnregisteredEvent.class);
	}

	@Override
	public void handleEvent(StageDescriptorEvent event) {
		if (event instanceof StageDescriptorRegisteredEvent) {

			logger.debug("Registering stage web view: {}", event);

			StageMetadata stageMetadata = event.getStageMetadata();

			// The stage's product group may be null, and the manager then files the service under
			// Other Services.
			if (stageMetadata.isService()) {
        webViewConfigurationManager.registerService(stageMetadata.getProductGroup(), stageMetadata.getName());
			}
		} else if (event instanceof StageDescriptorUnregisteredEvent) {
			logger.debug("Unregistering stage web view: {}", event);

			if (event.getStageMetadata().isService()) {
				String serviceName = event.getStageMetadata().getName();
				// Only the name is needed, because the manager searches every group for the
				// service.
				webViewConfigurationManager.unregisterService(serviceName);
			}
		}
	}

}
