// Stand-in for the host's query return item: an alias.
package com.pb.spectrum.api.persistence.graph.query;

public final class Result {
    final String alias;

    Result(String alias) {
        this.alias = alias;
    }
}
