// Stand-in for the host's product-data deployer: takes the .spd zips dropped into the deployment
// folder and hands each to the installers added to it (the installer moves the file away).
package com.pb.spectrum.platform.common.deploy.spd;

import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductDataDeployer implements Deployer {
    private final List<ProductDataInstaller> installers = new CopyOnWriteArrayList<>();

    public void addInstaller(ProductDataInstaller installer) {
        installers.add(installer);
    }

    @Override
    public boolean accepts(URL url) {
        return url.getFile().endsWith(".spd");
    }

    @Override
    public void deploy(URL url) throws DeploymentException {
        try {
            ProductDataZip zip = new ProductDataZip(new File(url.getFile()));
            for (ProductDataInstaller installer : installers) {
                installer.install(zip);
            }
        } catch (ProductDataException e) {
            throw new DeploymentException(e);
        }
    }

    @Override
    public void undeploy(URL url) {
    }
}
