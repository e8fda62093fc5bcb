// Stand-in for the host's audit archive importer: reads a zip whose every entry is one audit entry
// as a JSON object and hands each to the handler.
package com.pb.spectrum.platform.server.common.audit.archive;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.audit.model.AuditLogHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AuditLogImporter {
    private final ObjectMapper mapper = new ObjectMapper().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

    /**
     * Imports the archive's entries and returns how many were handed on. With failOnError an
     * unreadable entry fails the import; without it the entry is skipped.
     */
    public long importLogs(String format, File archive, AuditLogHandler handler, boolean failOnError) throws IOException {
        if (!"json".equals(format)) {
            throw new IOException("Unsupported audit archive format " + format);
        }
        long count = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                Map<String, Object> logEntry;
                try {
                    logEntry = mapper.readValue(zip, new TypeReference<Map<String, Object>>() { });
                } catch (IOException e) {
                    if (failOnError) {
                        throw new IOException("Unreadable audit entry " + entry.getName(), e);
                    }
                    continue;
                }
                handler.handle(logEntry);
                count++;
            }
        }
        return count;
    }
}
