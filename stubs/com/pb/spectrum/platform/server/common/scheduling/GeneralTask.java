// Stand-in for the host's stored scheduled task: what runs (runnable type and settings), when
// (condition type and schedule XML), and its run times.
package com.pb.spectrum.platform.server.common.scheduling;

import java.io.Serializable;
import java.util.Date;

public class GeneralTask implements Serializable {
    /** How the schedule XML is read: CRON holds a cronExpression element. */
    public enum ConditionType { CRON }

    /** Which runner carries the task out. */
    public enum RunnableType { BACKUP, LICENSE, ARCHIVE }

    private String id;
    private String name;
    private String userName;
    private ConditionType conditionType;
    private RunnableType runnableType;
    private String scheduleXml;
    private String runnableXml;
    private boolean enabled;
    private Date lastRun;
    private Date nextRun;

    public static GeneralTask create(String name, String userName, ConditionType conditionType, RunnableType runnableType,
                                     String scheduleXml, String runnableXml, boolean enabled) {
        GeneralTask task = new GeneralTask();
        task.name = name;
        task.userName = userName;
        task.conditionType = conditionType;
        task.runnableType = runnableType;
        task.scheduleXml = scheduleXml;
        task.runnableXml = runnableXml;
        task.enabled = enabled;
        return task;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ConditionType getConditionType() {
        return conditionType;
    }

    public RunnableType getRunnableType() {
        return runnableType;
    }

    public String getScheduleXml() {
        return scheduleXml;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }
}
