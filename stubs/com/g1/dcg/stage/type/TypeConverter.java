// Stand-in for the stage SDK's converter of one value from one type to another.
package com.g1.dcg.stage.type;

import java.io.Serializable;

public interface TypeConverter {
    Serializable convert(Serializable value) throws TypeConverterException;
}
