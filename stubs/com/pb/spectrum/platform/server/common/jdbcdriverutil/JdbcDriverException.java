// Stand-in for the host's JDBC driver jar handling failure.
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

public class JdbcDriverException extends Exception {
    public JdbcDriverException(Throwable cause) {
        super(cause);
    }
}
