// Stand-in helper, not a type of the stage SDK: value equality, field by field, for the stage metadata
// stand-ins, so that nodes reporting the same deployed artifacts compare equal.
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class ValueObject implements Serializable {
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
