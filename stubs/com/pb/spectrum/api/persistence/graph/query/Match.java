// Stand-in for the host's graph query: a match, each optional match with its condition, the returned
// aliases, then order, skip and limit. An optional match that finds nothing keeps the row with its
// aliases unbound.
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Match {
    private final List<VertexCriteria[]> clauses = new ArrayList<>();
    private final List<Operator> conditions = new ArrayList<>();
    private Result[] results = new Result[0];
    private OrderBy[] orderBy = new OrderBy[0];
    private long skip;
    private long limit = Long.MAX_VALUE;

    Match(VertexCriteria... criteria) {
        optionalMatch(criteria);
    }

    public Match where(Operator operator) {
        conditions.set(conditions.size() - 1, operator);
        return this;
    }

    public Match optionalMatch(VertexCriteria... criteria) {
        clauses.add(criteria);
        conditions.add(row -> true);
        return this;
    }

    public Match returnValue(Result... results) {
        this.results = results;
        return this;
    }

    public Match orderBy(OrderBy... orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Match skip(long skip) {
        this.skip = skip;
        return this;
    }

    public Match limit(long limit) {
        this.limit = limit;
        return this;
    }

    public GraphResult evaluate(Collection<Vertex> vertices) {
        List<Map<String, Object>> rows = List.of(Map.of());
        for (int i = 0; i < clauses.size(); i++) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                List<Map<String, Object>> matched = List.of(row);
                for (VertexCriteria criteria : clauses.get(i)) {
                    matched = criteria.bind(matched, vertices);
                }
                matched = matched.stream().filter(conditions.get(i)::test).collect(Collectors.toList());
                next.addAll(matched.isEmpty() && i > 0 ? List.of(row) : matched);
            }
            rows = next;
        }
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (OrderBy by : orderBy) {
            Comparator<Map<String, Object>> c = Comparator.comparing(r -> (Comparable) by.operand.value(r), Comparator.nullsLast(Comparator.naturalOrder()));
            order = order.thenComparing(by.ascending ? c : c.reversed());
        }
        return new GraphResult(rows.stream().sorted(order).skip(skip).limit(limit).collect(Collectors.toList()),
                Arrays.stream(results).map(r -> r.alias).collect(Collectors.toSet()));
    }
}
