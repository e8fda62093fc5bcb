// Stand-in for the host's zip helper: reads one entry of a zip file as UTF-8 text.
package com.pb.spectrum.common.zip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /** The text of the first entry the filter accepts, or null when there is none. */
    public static String read(File zip, DirectoryStream.Filter<Path> filter) throws IOException {
        try (FileSystem fs = FileSystems.newFileSystem(zip.toPath(), (ClassLoader) null);
             Stream<Path> entries = Files.walk(fs.getPath("/"))) {
            for (Iterator<Path> it = entries.iterator(); it.hasNext();) {
                Path entry = it.next();
                if (entry.getFileName() != null && filter.accept(entry)) {
                    return new String(Files.readAllBytes(entry), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
