// Stand-in for the host's entity cache and lock factory. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.cache;

public class EntityCacheFactory {
}
