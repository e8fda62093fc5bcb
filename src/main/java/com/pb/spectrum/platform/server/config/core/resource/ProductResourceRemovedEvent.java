/*
 * Event that carries the identifier of a removed product resource; the identifier is fixed at
 * construction and read back through its getter, and the constructor passes false to the Event
 * superclass.
 */
package com.pb.spectrum.platform.server.config.core.resource;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

public class ProductResourceRemovedEvent extends Event
{
	private ProductResourceIdentifier productResourceIdentifier;
	
	public ProductResourceRemovedEvent(ProductResourceIdentifier productResourceIdentifier)
	{
		super(false);
		this.productResourceIdentifier = productResourceIdentifier;
	}

	/**
	 * @return the productResourceIdentifier
	 */
	public ProductResourceIdentifier getProductResourceIdentifier()
	{
		return productResourceIdentifier;
	}
}
