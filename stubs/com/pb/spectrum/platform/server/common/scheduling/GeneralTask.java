// Stand-in for the host's scheduled task: it records each time the scheduler fires it.
package com.pb.spectrum.platform.server.common.scheduling;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeneralTask {
    private final List<Date> runs = new CopyOnWriteArrayList<>();

    public void run() {
        runs.add(new Date());
    }

    public List<Date> getRuns() {
        return runs;
    }
}
