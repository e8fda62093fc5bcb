// Stand-in for the host's JDBC driver store failure (the in-memory store never fails).
package com.pb.spectrum.platform.server.config.persistence.api.jdbc;

public class PersistenceException extends Exception {
}
