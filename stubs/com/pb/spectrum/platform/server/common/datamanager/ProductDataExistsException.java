// Stand-in for the host's failure when product data is moved onto a file that is already there.
package com.pb.spectrum.platform.server.common.datamanager;

public class ProductDataExistsException extends ProductDataException {
    public ProductDataExistsException(String message) {
        super(message);
    }
}
