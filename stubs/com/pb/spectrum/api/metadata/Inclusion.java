// Stand-in for the host's transition inclusion.
package com.pb.spectrum.api.metadata;

public enum Inclusion {
    Include, Exclude
}
