/*
 * Keeps two name-keyed registries of adapter validators, one for input and one for output. Callers
 * fill them through register, drain them through unregister, and later look entries up by name or
 * list them all. Each validator's getName() is its key, so a second registration under the same
 * name replaces the first. The maps are plain HashMaps with no synchronization of their own.
 */
package com.pb.spectrum.platform.server.config.core.service.validation.rest.impl;

import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the REST adapter configuration manager.
 */
public class RESTAdapterConfigurationManagerImpl implements
		RESTAdapterConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(RESTAdapterConfigurationManagerImpl.class);

	/**
	 * Keyed by validator name; looking up a name that was never registered returns null.
	 */
	private Map<String, InputAdapterValidator> inputAdapterValidators = new HashMap<String, InputAdapterValidator>();
	private Map<String, OutputAdapterValidator> outputAdapterValidators = new HashMap<String, OutputAdapterValidator>();


	@Override
	public void register(InputAdapterValidator inputAdapterValidator) {
		// The assert runs only when assertions are enabled; otherwise a null argument fails at the
		// getName() call below.
		assert inputAdapterValidator != null : "Input adapter cannot be null";
		logger.info("Registering input adapter: {}", inputAdapterValidator.getName());
		inputAdapterValidators.put(inputAdapterValidator.getName(), inputAdapterValidator);
	}

	@Override
	public void unregister(InputAdapterValidator inputAdapterValidator) {
		assert inputAdapterValidator != null : "Input adapter cannot be null";
		logger.info("Unregistering input adapter: {}", inputAdapterValidator.getName());
		// Removal goes by name alone, so it drops whatever validator is currently stored under
		// that name, even if it is another instance.
		inputAdapterValidators.remove(inputAdapterValidator.getName());
	}

	@Override
	public void register(
			OutputAdapterValidator outputAdapterValidator) {
		assert outputAdapterValidator != null : "Output adapter cannot be null";
		logger.info("Registering output adapter: {}", outputAdapterValidator.getName());
		outputAdapterValidators.put(outputAdapterValidator.getName(), outputAdapterValidator);
	}

	@Override
	public void unregister(
			OutputAdapterValidator outputAdapterValidator) {
		assert outputAdapterValidator != null : "Output adapter cannot be null";
		logger.info("Unregistering output adapter: {}", outputAdapterValidator.getName());
		outputAdapterValidators.remove(outputAdapterValidator.getName());

	}

	@Override
	public InputAdapterValidator getInputAdapterValidator(
			String inputAdapterName) {
		return inputAdapterValidators.get(inputAdapterName);
	}

	@Override
	public OutputAdapterValidator getOutputAdapterValidator(
			String outputAdapterName) {
		return outputAdapterValidators.get(outputAdapterName);
	}

	@Override
	public Collection<InputAdapterValidator> listInputAdapterValidators() {
		// Returns the map's live values view, so later register or unregister calls show through
		// it.
		return inputAdapterValidators.values();
	}

	@Override
	public Collection<OutputAdapterValidator> listOutputAdapterValidators() {
		return outputAdapterValidators.values();
	}

	public void start() {

	}

}
