// Stand-in for the host's kinds of dataflow.
package com.pb.spectrum.platform.server.config.api.dataflow;

public enum DataflowType { Job, Service, Subflow }
