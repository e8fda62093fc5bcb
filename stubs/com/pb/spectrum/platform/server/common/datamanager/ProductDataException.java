// Stand-in for the host's product-data failure.
package com.pb.spectrum.platform.server.common.datamanager;

public class ProductDataException extends Exception {
    public ProductDataException(String message) {
        super(message);
    }

    public ProductDataException(Throwable cause) {
        super(cause);
    }
}
