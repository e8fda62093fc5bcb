// Stand-in for the host's data location of a job's stage: the stage's (dotted) label and its URL.
package com.pb.spectrum.platform.server.runtime.api.job;

public class StageStreamLocation {
    private final String stageName;
    private final String streamURL;

    public StageStreamLocation(String stageName, String streamURL) {
        this.stageName = stageName;
        this.streamURL = streamURL;
    }

    public String getStageName() {
        return stageName;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
