// Stand-in for the host's converter between equal types: hands the value back.
package com.pb.spectrum.platform.server.common.types.impl;

import com.g1.dcg.stage.type.TypeConverter;

import java.io.Serializable;

public class PassthroughTypeConverter implements TypeConverter {
    @Override
    public Serializable convert(Serializable value) {
        return value;
    }
}
