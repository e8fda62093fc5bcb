// Stand-in for the host's sort settings: rows sorted in memory, number of temp files, compression.
package com.pb.spectrum.platform.server.config.api.sort;

import java.io.Serializable;

public class SortConfiguration implements Serializable {
    private final int internalCacheSize;
    private final int externalCacheSize;
    private final boolean useCompressedStream;

    public SortConfiguration(int internalCacheSize, int externalCacheSize, boolean useCompressedStream) {
        this.internalCacheSize = internalCacheSize;
        this.externalCacheSize = externalCacheSize;
        this.useCompressedStream = useCompressedStream;
    }

    public int getInternalCacheSize() {
        return internalCacheSize;
    }

    public int getExternalCacheSize() {
        return externalCacheSize;
    }

    public boolean isUseCompressedStream() {
        return useCompressedStream;
    }
}
