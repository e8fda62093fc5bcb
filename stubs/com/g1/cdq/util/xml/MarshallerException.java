// Stand-in for the host's XML marshalling failure.
package com.g1.cdq.util.xml;

public class MarshallerException extends Exception {
    public MarshallerException(String message) {
        super(message);
    }

    public MarshallerException(Throwable cause) {
        super(cause);
    }
}
