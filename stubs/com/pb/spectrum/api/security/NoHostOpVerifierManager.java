// Stand-in for the host's API of the SSL host-verification flag.
package com.pb.spectrum.api.security;

public interface NoHostOpVerifierManager {
    void setNoHostOpVerifierConfiguration(boolean noHostOpVerifier);

    boolean isNoHostOpVerifierConfiguration();
}
