// Stand-in for the host's description of a server; only the type is used here.
package com.pb.spectrum.platform.server.common.remote;

public class ServerDefinition {
}
