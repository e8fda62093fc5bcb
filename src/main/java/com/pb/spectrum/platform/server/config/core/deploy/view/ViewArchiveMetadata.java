package com.pb.spectrum.platform.server.config.core.deploy.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

/**
 * What a view archive's viewarchive.xml says about it: its name, its version and the stages its
 * views belong to; the archive's URL is added on deployment.
 */
public class ViewArchiveMetadata {

    private String name;
    private String version;
    /**
     * The list is returned live: the builder adds to it, and nothing copies it.
     */
    private final Collection<String> stages = new ArrayList<>();
    /**
     * Null until set on deployment.
     */
    private URL url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Collection<String> getStages() {
        return stages;
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }
}
