// Stand-in for the host's hook by which a module makes the deployment of a CAR.
package com.pb.spectrum.platform.server.common.deploy.car;

public interface CarDeploymentFactory {
    CarDeployment create(CarInfo carInfo);
}
