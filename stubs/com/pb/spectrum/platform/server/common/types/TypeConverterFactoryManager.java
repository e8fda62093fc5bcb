// Stand-in for the host's registry of converter factories, itself a factory over those it holds.
package com.pb.spectrum.platform.server.common.types;

import com.g1.dcg.stage.type.TypeConverterFactory;

public interface TypeConverterFactoryManager extends TypeConverterFactory {
    void register(TypeConverterFactory typeConverterFactory);

    void unregister(TypeConverterFactory typeConverterFactory);
}
