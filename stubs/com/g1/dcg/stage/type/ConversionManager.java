// Stand-in for the stage SDK's source of the current conversion settings.
package com.g1.dcg.stage.type;

@FunctionalInterface
public interface ConversionManager {
    ConversionConfiguration getConversionConfiguration();
}
