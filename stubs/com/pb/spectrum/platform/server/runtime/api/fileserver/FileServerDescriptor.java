// Stand-in for the host's file-server type, named by its label.
package com.pb.spectrum.platform.server.runtime.api.fileserver;

public class FileServerDescriptor {
    private final String label;

    public FileServerDescriptor(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
