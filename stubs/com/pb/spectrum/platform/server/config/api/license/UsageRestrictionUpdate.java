// Stand-in for the host's report of uses of a usage restriction: how many since the last report.
package com.pb.spectrum.platform.server.config.api.license;

public class UsageRestrictionUpdate extends RestrictionUpdate {
    private long count;

    public UsageRestrictionUpdate(String id, long count) {
        super(id);
        this.count = count;
    }

    public long getCount() {
        return count;
    }

    public void incrementCount(long count) {
        this.count += count;
    }
}
