// Stand-in for the host's audit log store as the importer feeds it: keeps the imported entries.
package com.pb.spectrum.platform.server.common.audit.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditLogHandler {
    private final List<Map<String, Object>> entries = new CopyOnWriteArrayList<>();

    public void handle(Map<String, Object> entry) {
        entries.add(entry);
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}
