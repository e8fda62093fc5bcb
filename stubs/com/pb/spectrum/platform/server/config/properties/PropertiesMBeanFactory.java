// Stand-in for the host's factory of property MBeans. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.platform.server.config.properties;

public class PropertiesMBeanFactory {
}
