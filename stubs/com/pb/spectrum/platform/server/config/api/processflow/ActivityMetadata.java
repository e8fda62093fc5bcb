// Stand-in for the host's description of a deployed activity: name, type, the job dataflow version it
// runs (for a job activity) and its interface.
package com.pb.spectrum.platform.server.config.api.processflow;

public class ActivityMetadata {
    private String name;
    private String type;
    private String jobVersionId;
    private ActivityInterface activityInterface;

    public ActivityMetadata() {
    }

    public ActivityMetadata(String name, String type, String jobVersionId, ActivityInterface activityInterface) {
        this.name = name;
        this.type = type;
        this.jobVersionId = jobVersionId;
        this.activityInterface = activityInterface;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getJobVersionId() {
        return jobVersionId;
    }

    public ActivityInterface getActivityInterface() {
        return activityInterface;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActivityInterface(ActivityInterface activityInterface) {
        this.activityInterface = activityInterface;
    }
}
