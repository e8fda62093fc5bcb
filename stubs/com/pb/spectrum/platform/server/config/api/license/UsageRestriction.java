// Stand-in for the host's usage restriction (type 1): a limit on the number of uses, with the uses
// counted so far.
package com.pb.spectrum.platform.server.config.api.license;

public class UsageRestriction extends Restriction {
    public static final int TYPE = 1;
    private long usages;

    public UsageRestriction(String typeName) {
        super(TYPE, typeName);
    }

    public long getUsages() {
        return usages;
    }

    public void setUsages(long usages) {
        this.usages = usages;
    }

    public void increment(long count) {
        usages += count;
    }
}
