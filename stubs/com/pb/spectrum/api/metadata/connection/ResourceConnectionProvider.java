// Stand-in for the host's resource connection provider. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionProvider {
}
