// Stand-in for the host's performance monitors: a monitor started under a name.
package com.g1.dcg.server.perfmon;

public final class MonitorFactory {
    private MonitorFactory() {
    }

    public static Monitor start(String name) {
        return new Monitor(name);
    }
}
