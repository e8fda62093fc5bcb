// Stand-in for the host's query operand: a value read from a row of bound aliases.
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Map;

public interface Operand {
    Object value(Map<String, Object> row);
}
