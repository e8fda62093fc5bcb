package com.pb.spectrum.platform.server.config.core.resource;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;

import java.util.Collection;

/**
 * Manages product resource configurations on top of the read-only provider, adding registration,
 * create, update, delete and memory settings. Configurations are addressed by product, module and
 * configuration name throughout.
 */
public interface ProductResourceConfigurationManager extends ProductResourceConfigurationProvider
{
   /**
    * Whether a given product resource configuration has been defined.
    * 
    * @param product Name of the product.
    * @param module Name of the module.
    * @param name Name of the configuration.
    * @return Whether the configuration exists.
    */
   public boolean isProductResourceConfigurationExist(String product, String module, String name);
   
   /**
    * Registers a product module.
    * 
    * @param module Module to register.
    */
   public void register(ProductResourceModule module);

   /**
    * Creates a new product resource configuration.
    * 
    * @param configuration Configuration to create.
    * @throws ProductResourceConfigurationException 
    */
   public void create(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

   /**
    * Updates an existing product resource configuration.
    * 
    * @param configuration Configuration to update.
    * @throws ProductResourceConfigurationException 
    */
   public void update(ProductResourceConfiguration configuration) throws ProductResourceConfigurationException;

   /**
    * Deletes a specific product resource configuration.
    * 
    * @param product
    * @param module
    * @param name
    * @throws ProductResourceConfigurationException 
    */
   public void delete(String product, String module, String name) throws ProductResourceConfigurationException;

   /**
    * Sets the minimum and maximum memory for a specific resource configuration.
    * 
    * @param product Product name
    * @param module Module name
    * @param name Configuration name
    * @param minimumMemory Minimum memory
    * @param maximumMemory Maximum memory
    * @throws ProductResourceConfigurationException 
    */
   public void setMemory(String product, String module, String name, Integer minimumMemory, Integer maximumMemory) throws ProductResourceConfigurationException;

	/**
	 * Gets a product resource module by product name and module name.
	 * 
	 * @param productName
	 * @param moduleName
	 * @return ProductResourceModule
	 * @throws ProductResourceConfigurationException
	 */   
   public ProductResourceModule getModule(String productName,
			String moduleName) throws ProductResourceConfigurationException;

   /**
    * List all product resource modules.
    * 
    * @return Collection of product resource modules.
    */
   public Collection<ProductResourceModule> listProductResourceModules();

   /**
    * List all product resource instances.
    * 
    * @return Collection of product resource instances.
    * @throws ProductResourceConfigurationException 
    */
   public Collection<ProductResourceInstance> listProductResourceInstances() throws ProductResourceConfigurationException;
   
   /** 
    * Gets a list of all product resource descriptors for a given product/module.
    * 
    * @param product
    * @param module
    * @return Collection of ProductResourceDescriptor.
    * @throws ProductResourceConfigurationException 
    */
   public Collection<ProductResourceDescriptor> listProductResourceDescriptors(String product, String module) throws ProductResourceConfigurationException;

   /**
    * Gets all of the resource expiration info.
    * 
    * @return Collection of ExpirationInfo
    * @throws ProductResourceConfigurationException 
    */
   public Collection<ExpirationInfo> getExpirationInfos() throws ProductResourceConfigurationException;
}
