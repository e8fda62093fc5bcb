// Stand-in for the host's query ordering on one operand.
package com.pb.spectrum.api.persistence.graph.query;

public class OrderBy {
    final Operand operand;
    final boolean ascending;

    public OrderBy(Operand operand, boolean ascending) {
        this.operand = operand;
        this.ascending = ascending;
    }
}
