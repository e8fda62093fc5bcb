// Stand-in for the stage SDK's action on a null value to convert.
package com.g1.dcg.stage.type;

public enum NullValueTransformationAction {
    PassNull, FailForNull
}
