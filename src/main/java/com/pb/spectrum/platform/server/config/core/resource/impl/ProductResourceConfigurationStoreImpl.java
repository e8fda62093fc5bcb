/*
 * Persistence-backed store that maps the product, module and name triple onto three persistence
 * managers, one each for instances, modules and products. Instance writes first set the instance
 * id from the triple, then save. Module registration upserts the owning product before saving the
 * module under an id derived from the product and module names. List methods collect the managers'
 * results into new ArrayLists.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.persistence.api.resource.ProductResourceInstancePersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.resource.ProductResourceModulePersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.resource.ProductResourceProductPersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class ProductResourceConfigurationStoreImpl implements ProductResourceConfigurationStore
{
	/**
	 * Handles instance lookup, save, removal and id derivation; used by nearly every method.
	 */
	private ProductResourceInstancePersistenceManager productResourceInstancePersistenceManager;
	/**
	 * Used by register, getModule and listModules.
	 */
	private ProductResourceModulePersistenceManager productResourceModulePersistenceManager;
	/**
	 * Used only by register, to find or save the product that owns a module.
	 */
	private ProductResourceProductPersistenceManager productResourceProductPersistenceManager;

	public void setProductResourceInstancePersistenceManager(
			ProductResourceInstancePersistenceManager productResourceInstancePersistenceManager)
	{
		this.productResourceInstancePersistenceManager = productResourceInstancePersistenceManager;
	}

	public void setProductResourceModulePersistenceManager(
			ProductResourceModulePersistenceManager productResourceModulePersistenceManager)
	{
		this.productResourceModulePersistenceManager = productResourceModulePersistenceManager;
	}

	public void setProductResourceProductPersistenceManager(
			ProductResourceProductPersistenceManager productResourceProductPersistenceManager)
	{
		this.productResourceProductPersistenceManager = productResourceProductPersistenceManager;
	}

	// Impl

	@Override
	public ProductResourceInstance get(String product, String module, String name)
	{
		return productResourceInstancePersistenceManager.findByProductAndModuleAndId(product, module, name);
	}

	@Override
	public boolean exists(String product, String module, String name)
	{
		// Does only a lookup through get, so an instance exists exactly when the persistence
		// manager returns one for the triple.
		return get(product, module, name) != null;
	}

	@Override
	@Transactional
	public void create(ProductResourceInstance configuration)
	{
		// The id is recomputed from the triple instead of trusted from the caller, so the same
		// triple always maps to the same stored id; the decorator reads this id right after the
		// call.
		configuration.setId(getResourceId(
				configuration.getProductName(),
				configuration.getModuleName(),
				configuration.getName()));

		productResourceInstancePersistenceManager.save(configuration);
	}

	@Override
	@Transactional
	public void update(ProductResourceInstance configuration)
	{
		// Same id derivation as create, so an update on a triple replaces the instance stored
		// under that triple's id; whether the record already exists is not checked.
		configuration.setId(getResourceId(
				configuration.getProductName(),
				configuration.getModuleName(),
				configuration.getName()));

		productResourceInstancePersistenceManager.save(configuration);
	}

	@Override
	public Collection<ProductResourceInstance> listAll()
	{
		Collection<ProductResourceInstance> instances = new ArrayList<ProductResourceInstance>();
		// Copies the manager's results into a new ArrayList, so the caller gets a Collection even
		// though findAll is only iterated.
		productResourceInstancePersistenceManager.findAll().forEach(i -> instances.add(i));
		return instances;
	}

	@Override
	public Collection<ProductResourceModule> listModules()
	{
		Collection<ProductResourceModule> modules = new ArrayList<ProductResourceModule>();
		productResourceModulePersistenceManager.findAll().forEach(i -> modules.add(i));
		return modules;
	}

	@Override
	public Collection<ProductResourceInstance> list(String product, String module)
	{
		Collection<ProductResourceInstance> instances = new ArrayList<ProductResourceInstance>();
		productResourceInstancePersistenceManager.findAllByProductAndModule(product, module).forEach(i -> instances.add(i));
		return instances;
	}

	@Override
	@Transactional
	public void delete(String product, String module, String name)
	{
		// Removal goes by the triple directly; nothing checks first that the instance exists.
		productResourceInstancePersistenceManager.remove(product, module, name);
	}

	@Override
	@Transactional
	public void register(String productName, String productLabel, String moduleName,
			String moduleLabel, boolean singleton, int maxActive,
			int minimumMemory, int maximumMemory, String vmargs,
			Map<String, String> javaProperties,
			Map<String, String> environmentVariables, int replyTimeout)
	{
		ProductResourceProduct product = productResourceProductPersistenceManager.findById(productName);
		// Upserts the product: a missing product is created with the given label, an existing one
		// keeps its identity but has its label overwritten, so the latest register call sets the
		// label.
		if (product == null)
		{
			product = productResourceProductPersistenceManager.save(new ProductResourceProduct(productName, productLabel));
		}
		else 
		{
			product.setLabel(productLabel);
			// The instance returned by save is kept and becomes the owner passed to the new
			// module.
			product = productResourceProductPersistenceManager.save(product);
		}
		
		ProductResourceModule module = 
				new ProductResourceModule(
						moduleName, 
						moduleLabel,
						singleton, 
						maxActive,
						minimumMemory,
						maximumMemory,
						vmargs,
						javaProperties,
						environmentVariables,
						replyTimeout,
						product);
		// The module id comes from the product and module names, so registering the same pair
		// again yields the same id, and save works with that id instead of a new one each time.
		module.setId(productResourceModulePersistenceManager.getModuleId(productName, moduleName));
		productResourceModulePersistenceManager.save(module);
	}

	@Override
	public String getResourceId(String product, String module, String name)
	{
		return productResourceInstancePersistenceManager.getResourceId(product, module, name);
	}

	@Override
	public ProductResourceModule getModule(String productName,
			String moduleName)
	{
		// Looks up by product name and module name; unlike get for instances, no id is derived
		// first.
		return productResourceModulePersistenceManager.findByProductAndName(productName, moduleName);
	}
}
