// Stand-in for the host's graph edge direction.
package com.pb.spectrum.api.persistence.graph;

public enum Direction {
    BOTH, OUTGOING, INCOMING
}
