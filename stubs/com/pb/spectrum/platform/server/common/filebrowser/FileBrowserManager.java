// Stand-in for the host's file browser of one node: lists a directory of this machine's file system.
// Subdirectories are always listed, files only when their name matches the glob pattern; the
// restricted flag is not enforced here.
package com.pb.spectrum.platform.server.common.filebrowser;

import com.pb.spectrum.api.fileserver.DirectoryItem;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileBrowserManager {
    public List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern, boolean restricted)
            throws FileBrowserException {
        if (!"file".equals(url.getProtocol())) {
            throw new FileBrowserException("Unsupported file server " + url);
        }
        Path dir = Paths.get(dirname);
        String glob = filenamePattern == null || filenamePattern.isEmpty() ? "*" : filenamePattern;
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        List<DirectoryItem> items = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                boolean directory = Files.isDirectory(entry);
                if (directory || matcher.matches(entry.getFileName())) {
                    items.add(new DirectoryItem(entry.getFileName().toString(), entry.toString(), directory,
                            directory ? 0 : Files.size(entry), new Date(Files.getLastModifiedTime(entry).toMillis())));
                }
            }
        } catch (IOException e) {
            throw new FileBrowserException(e);
        }
        return items;
    }
}
