// Stand-in for the stage SDK's failure to read a stage's metadata.
package com.g1.dcg.stage;

public class StageMetadataException extends Exception {
    public StageMetadataException(Throwable cause) {
        super(cause);
    }
}
