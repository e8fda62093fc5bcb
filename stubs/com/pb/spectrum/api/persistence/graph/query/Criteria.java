// Stand-in for the host's graph pattern start: a vertex of a label, bound to an alias.
package com.pb.spectrum.api.persistence.graph.query;

public final class Criteria {
    private Criteria() {
    }

    public static VertexCriteria match(String alias, String label) {
        return new VertexCriteria(alias, label, null);
    }
}
