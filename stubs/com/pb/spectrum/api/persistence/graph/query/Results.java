// Stand-in for the host's query return items.
package com.pb.spectrum.api.persistence.graph.query;

public final class Results {
    private Results() {
    }

    public static Result alias(String alias) {
        return new Result(alias);
    }
}
