// Stand-in for the host's query condition: holds or not for a row of bound aliases.
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

public interface Operator {
    boolean test(Map<String, Object> row);
}
