/*
 * Adds product data to configuration: when the deployer setter runs, this installer enrolls itself
 * with that deployer, and each later install call hands the zip to the configuration manager's
 * register method.
 */
package com.pb.spectrum.platform.server.config.core.deploy.datamanager;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.common.deploy.spd.ProductDataDeployer;
import com.pb.spectrum.platform.common.deploy.spd.ProductDataInstaller;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.core.datamanager.ProductDataConfigurationManager;

/**
 * Implementation of {@link ProductDataInstaller} that registers product data resources in configuration
 */
public class ProductDataConfigInstaller implements ProductDataInstaller {
	
	private ProductDataConfigurationManager dataConfigurationManager;
	
	public void setDataConfigurationManager(ProductDataConfigurationManager dataManager){
		this.dataConfigurationManager = dataManager;
	}
	/**
	 * Enrollment happens as a side effect of injection, and the deployer reference itself is not
	 * kept.
	 */
	public void setProductDataDeployer(ProductDataDeployer deployer){
		deployer.addInstaller(this);
	}

	@SystemMethod
	public void install(ProductDataZip productData) throws ProductDataException {
		// The configuration manager must be set before this runs, or this line throws a
		// NullPointerException.
		dataConfigurationManager.register(productData);
	}

}
