// Stand-in for the host's remote manager proxy factory. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.remoting;

public class RemoteManagerProxyFactory {
}
