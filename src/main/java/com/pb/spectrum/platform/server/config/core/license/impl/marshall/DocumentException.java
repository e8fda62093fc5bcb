package com.pb.spectrum.platform.server.config.core.license.impl.marshall;

/**
 * XML could not be parsed or written.
 */
public class DocumentException extends Exception {

    /**
     * The cause keeps the parser or writer failure for the caller.
     */
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
