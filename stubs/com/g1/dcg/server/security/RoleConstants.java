// Stand-in for the host's role constants interface; no member is used.
package com.g1.dcg.server.security;

public interface RoleConstants {
}
