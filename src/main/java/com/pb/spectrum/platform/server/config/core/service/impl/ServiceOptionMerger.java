package com.pb.spectrum.platform.server.config.core.service.impl;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceOptionMerger {

	/**
	 * Copies values from fromService into intoService only for keys intoService already has and
	 * only when a matching option accepts the value. Returns true when fromService is null, and
	 * false when options is null.
	 */
	public boolean merge(List<Option> options, ServiceConfiguration intoService, ServiceConfiguration fromService) {
		if(fromService == null) {
			return true;
		}
		
		if(options == null) {
			return false;
		}
			
		Map<String,String> 		fromAttributes  	= new HashMap<String,String>(fromService.getAttributes());
		Map<String,String>      intoAttributes		= intoService.getAttributes();
		
		for(String attribute : fromAttributes.keySet()){
			// only do work if attribute already exists in intoAttributes
			if(intoAttributes.containsKey(attribute)){
				String value = fromAttributes.get(attribute);
				// check if option type exists and is valid
				for(Option option : options){
					if(option.getName().equals(attribute) && option.isValidValue(value)){
						intoAttributes.put(attribute, value);
						break; // no need to scan rest of options to check if it exists..
					}
				}
				
			}
		}
		
		// check if anything changed
		return !intoAttributes.equals(fromAttributes);
	}
	
}
