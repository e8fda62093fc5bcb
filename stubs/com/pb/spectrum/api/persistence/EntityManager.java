// Stand-in for the host's entity manager. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.persistence;

public class EntityManager {
}
