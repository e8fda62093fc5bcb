// Stand-in for the host's performance monitor: logs the time between start and stop.
package com.g1.dcg.server.perfmon;

import org.slf4j.LoggerFactory;

public class Monitor {
    private final String name;
    private final long started = System.nanoTime();

    Monitor(String name) {
        this.name = name;
    }

    public void stop() {
        LoggerFactory.getLogger(Monitor.class).debug("{}: {} us", name, (System.nanoTime() - started) / 1000);
    }
}
