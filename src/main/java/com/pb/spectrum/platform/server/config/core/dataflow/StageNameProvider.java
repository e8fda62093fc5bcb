package com.pb.spectrum.platform.server.config.core.dataflow;

/**
 * A holder of names that a new stage (or dataflow) must not take.
 */
public interface StageNameProvider {
    /**
     * True when the name is not already taken in this holder.
     */
    boolean isStageNameAvailable(String name);
}
