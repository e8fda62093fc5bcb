// Stand-in for the host's kinds of versioned flow entity.
package com.pb.spectrum.platform.server.config.api.flow;

public enum EntityType { ProcessFlow, Dataflow }
