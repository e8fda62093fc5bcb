package com.pb.spectrum.platform.server.config.core.sort;

/**
 * The largest and smallest value a sort cache size may take.
 */
public class SortCacheBounds {

    private final int maximum;
    private final int minimum;

    /**
     * The maximum comes first, then the minimum.
     */
    public SortCacheBounds(int maximum, int minimum) {
        this.maximum = maximum;
        this.minimum = minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimum() {
        return minimum;
    }
}
