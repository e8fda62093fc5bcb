package com.pb.spectrum.platform.server.config.core.sort;

/**
 * The bounds of the rows sorted in memory (internal) and of the number of sort temp files
 * (external).
 */
public class SortConfigurationBounds {

    private final SortCacheBounds internalCacheBounds;
    private final SortCacheBounds externalCacheBounds;

    /**
     * Internal bounds come first, then external. Both have the same type, so swapped arguments
     * still compile.
     */
    public SortConfigurationBounds(SortCacheBounds internalCacheBounds, SortCacheBounds externalCacheBounds) {
        this.internalCacheBounds = internalCacheBounds;
        this.externalCacheBounds = externalCacheBounds;
    }

    public SortCacheBounds getInternalCacheBounds() {
        return internalCacheBounds;
    }

    public SortCacheBounds getExternalCacheBounds() {
        return externalCacheBounds;
    }
}
