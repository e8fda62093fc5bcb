// Stand-in for the host's named file-server connection; its URL must be well formed.
package com.pb.spectrum.platform.server.config.api.fileserver;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class FileServerConnection implements Serializable {
    private final String id;
    private final String name;
    private final String url;

    public FileServerConnection(String name, String url) throws MalformedURLException {
        this(null, name, url);
    }

    public FileServerConnection(String id, String name, String url) throws MalformedURLException {
        new URL(url);
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
