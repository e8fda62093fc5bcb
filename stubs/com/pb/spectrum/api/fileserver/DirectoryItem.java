// Stand-in for the host's entry of a directory listing.
package com.pb.spectrum.api.fileserver;

import java.io.Serializable;
import java.util.Date;

public class DirectoryItem implements Serializable {
    private final String name;
    private final String path;
    private final boolean directory;
    private final long size;
    private final Date lastModified;

    public DirectoryItem(String name, String path, boolean directory, long size, Date lastModified) {
        this.name = name;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
