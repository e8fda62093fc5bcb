// Stand-in for the host's failure of a JDBC runtime call.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

public class DataSourceRuntimeException extends Exception {
    public DataSourceRuntimeException(Throwable cause) {
        super(cause);
    }
}
