// Stand-in for the host's history archive deployment: where the transaction server downloads the
// archive and the archive's path on the configuration server.
package com.pb.spectrum.platform.server.transaction.api.history;

import java.io.Serializable;

public class HistoryArchiveDeployment implements Serializable {
    private final String url;
    private final String path;

    public HistoryArchiveDeployment(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
