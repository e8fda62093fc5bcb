// Stand-in for the host's index manager. Plain: the CAR context only receives it as a platform bean.
package com.pb.spectrum.api.persistence.index;

public class IndexManager {
}
