// Stand-in for the host's file-server runtime: the file-server type of a URL, by its scheme (file:
// and ftp:, and http(s): for the server's own client), and the default connection, this machine's
// file system.
package com.pb.spectrum.platform.server.runtime.api.fileserver;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class FileServerRuntimeProvider {
    private static final Map<String, String> LABELS = Map.of("file", "pb.fileservers.file.name", "ftp", "pb.fileservers.ftp.name",
            "http", "pb.fileservers.esclient.name", "https", "pb.fileservers.esclient.name");

    public FileServerDescriptor getFileServerDescriptor(URL url) {
        String label = LABELS.get(url.getProtocol());
        if (label == null) {
            throw new IllegalArgumentException("No file server serves " + url);
        }
        return new FileServerDescriptor(label);
    }

    public FileServerConnection getDefaultConnection() throws FileServerConfigurationException {
        try {
            return new FileServerConnection("localhost", "file:/");
        } catch (MalformedURLException e) {
            throw new FileServerConfigurationException(e);
        }
    }
}
