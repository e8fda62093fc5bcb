// Stand-in for the host's server node types.
package com.pb.spectrum.common;

public enum NodeType {
    Runtime, Transaction, Configuration
}
