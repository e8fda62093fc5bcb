// Stand-in for the host's record of a CAR to deploy: its metadata, the URL of its exploded directory,
// its module record and its class loader.
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.net.URL;

public record CarInfo(CarMetadata carMetadata, URL url, ModuleInfo moduleInfo, ClassLoader classLoader) {
}
