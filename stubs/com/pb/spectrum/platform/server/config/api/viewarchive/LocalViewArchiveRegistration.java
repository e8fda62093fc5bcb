// Stand-in for the host's registration of a view archive deployed on this server.
package com.pb.spectrum.platform.server.config.api.viewarchive;

import java.net.URL;
import java.util.List;

public class LocalViewArchiveRegistration extends ViewArchiveRegistration {
    private String version;
    private URL url;
    private List<String> stages;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public List<String> getStages() {
        return stages;
    }

    public void setStages(List<String> stages) {
        this.stages = stages;
    }
}
