// Stand-in for the stage SDK's stage failure.
package com.g1.dcg.stage;

public class StageException extends Exception {
    public StageException(String message) {
        super(message);
    }

    public StageException(String message, Throwable cause) {
        super(message, cause);
    }
}
