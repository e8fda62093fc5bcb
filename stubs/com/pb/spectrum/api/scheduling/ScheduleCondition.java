// Stand-in for the host's schedule condition: when a task fires, as a cron expression.
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

public class ScheduleCondition implements Serializable {
    private String cronExpression;

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
