// Stand-in for the host's query result of entities.
package com.pb.spectrum.api.persistence;

import java.util.List;

public record ResultSet<T>(List<T> asList) {
}
