package com.pb.spectrum.platform.server.config.core.service.validation.rest;

import com.pb.spectrum.platformsdk.webservice.InputAdapterValidator;
import com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator;

import java.util.Collection;

/**
 *	Manages a set of REST Adapter Validators.
 * 
 */
public interface RESTAdapterConfigurationManager
{

	/**
	 * Registers a Rest Input Adapter Validator.
	 * @param inputAdapterValidator The adapter
	 */
	public void register( InputAdapterValidator inputAdapterValidator );

	/**
	 * Unregisters a Rest Input Adapter Validator
	 * @param inputAdapterValidator The adapter
	 */
	public void unregister( InputAdapterValidator inputAdapterValidator );
	
	/**
	 * Registers a Rest Output Adapter Validator.
	 * @param outputAdapterValidator The adapter
	 */
	public void register( OutputAdapterValidator outputAdapterValidator );

	/**
	 * Unregisters a Rest Output Adapter Validator
	 * @param outputAdapterValidator The adapter
	 */
	public void unregister( OutputAdapterValidator outputAdapterValidator );
	
	/**
	 * Returns the input adapter validator for the given name
	 * @param name The unique name of the validator
	 * @return The validator
	 */
	public InputAdapterValidator getInputAdapterValidator( String name );
	
	/**
	 * Returns the output adapter validator for the given name
	 * @param name The unique name of the validator
	 * @return The output adapter
	 */
	public OutputAdapterValidator getOutputAdapterValidator( String name );

	/**
	 * Lists all input adapter validators
	 * @return A collection of validators
	 */
	public Collection<InputAdapterValidator> listInputAdapterValidators();
	
	/**
	 * Lists all output adapter validators
	 * @return A collection of validators
	 */
	public Collection<OutputAdapterValidator> listOutputAdapterValidators();
	
	
}
