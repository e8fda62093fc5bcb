// Stand-in for the host's query conditions: conjunction and equality.
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Arrays;
import java.util.Objects;

public final class Operators {
    private Operators() {
    }

    public static Operator and(Operator... operators) {
        return row -> Arrays.stream(operators).allMatch(o -> o.test(row));
    }

    public static Operator eq(Operand left, Operand right) {
        return row -> Objects.equals(left.value(row), right.value(row));
    }
}
