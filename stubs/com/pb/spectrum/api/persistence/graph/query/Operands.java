// Stand-in for the host's query operands: a property of an aliased vertex, or a given value.
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Vertex;

public final class Operands {
    private Operands() {
    }

    public static Operand field(String alias, String property) {
        return row -> row.get(alias) instanceof Vertex ? ((Vertex) row.get(alias)).getProperty(property) : null;
    }

    public static Operand value(Object value) {
        return row -> value;
    }
}
