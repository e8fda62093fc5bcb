// Stand-in for the host's file-server connection options.
package com.pb.spectrum.platform.server.config.api.connection.fileserver;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;

public final class FileServerProperties {
    public static final PropertyMetadata URL = new PropertyMetadata("url");

    private FileServerProperties() {
    }
}
