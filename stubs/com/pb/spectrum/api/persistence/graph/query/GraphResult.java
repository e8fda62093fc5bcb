// Stand-in for the host's query result: the rows, read by returned alias.
package com.pb.spectrum.api.persistence.graph.query;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphResult {
    private final List<Map<String, Object>> rows;
    private final Set<String> aliases;

    GraphResult(List<Map<String, Object>> rows, Set<String> aliases) {
        this.rows = rows;
        this.aliases = aliases;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public <T> List<T> get(String alias, Class<T> type) {
        return aliases.contains(alias) ? rows.stream().map(r -> type.cast(r.get(alias))).collect(Collectors.toList()) : null;
    }
}
