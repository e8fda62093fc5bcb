// Stand-in for the host's failure to read a field transformer's settings.
package com.pb.spectrum.platform.server.common.api.transformer;

public class FieldTransformerException extends Exception {
    public FieldTransformerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
