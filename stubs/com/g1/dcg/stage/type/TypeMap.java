// Stand-in for the stage SDK's map between type names and their classes.
package com.g1.dcg.stage.type;

public interface TypeMap {
    Class getTypeClass(String typeName) throws TypeConverterException;

    String getTypeName(Class typeClass);
}
