// Stand-in for the stage SDK's action on a value that fails to convert.
package com.g1.dcg.stage.type;

public enum FailedTransformationAction {
    FailDataflow, UseDefaultValue
}
