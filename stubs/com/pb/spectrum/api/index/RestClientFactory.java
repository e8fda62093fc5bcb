// Stand-in for the host's search index client factory. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.index;

public class RestClientFactory {
}
