// Stand-in for the host's path length range of a relationship pattern.
package com.pb.spectrum.api.persistence.graph.query;

public final class Length {
    final int min;
    final int max;

    private Length(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static Length range(int min, int max) {
        return new Length(min, max);
    }
}
