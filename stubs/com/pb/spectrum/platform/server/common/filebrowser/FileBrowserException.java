// Stand-in for the host's error in browsing a directory.
package com.pb.spectrum.platform.server.common.filebrowser;

public class FileBrowserException extends Exception {
    public FileBrowserException(String message) {
        super(message);
    }

    public FileBrowserException(Throwable cause) {
        super(cause);
    }
}
