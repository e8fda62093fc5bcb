// Stand-in for the host's audit log: keeps every entry it is told, in order.
package com.pb.spectrum.api.audit.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditLogger {
    public enum Level { INFO, WARN, ERROR }

    /** One audit entry as it was logged. */
    public static final class Entry {
        public final String module;
        public final Level level;
        public final LogEvent event;
        public final String message;

        Entry(String module, Level level, LogEvent event, String message) {
            this.module = module;
            this.level = level;
            this.event = event;
            this.message = message;
        }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    public void log(String module, Level level, LogEvent event) {
        log(module, level, event, null);
    }

    public void log(String module, Level level, LogEvent event, String message, Object... args) {
        String text = message == null ? null : args.length == 0 ? message : String.format(message, args);
        entries.add(new Entry(module, level, event, text));
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
