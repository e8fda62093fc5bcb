// Stand-in for the stage SDK's conversion failure.
package com.g1.dcg.stage.type;

public class TypeConverterException extends Exception {
    public TypeConverterException(String message) {
        super(message);
    }
}
