// Stand-in for the host's API object that carries the caller's permissions on it.
package com.pb.spectrum.api.security;

import java.util.Set;

public interface Securable {
    String getType();

    Object getIdentifier();

    void setPermissions(Set<String> permissions);
}
