// Stand-in for the host's audit log manager: hands out the audit logger for a module.
package com.pb.spectrum.platform.server.common.audit.core;

import com.pb.spectrum.api.audit.log.AuditLogger;

public class AuditLogManager {
    /** The loggers of one module. */
    public class AuditLoggerFactory {
        public AuditLogger getLogger(Class<?> type) {
            return auditLogger;
        }
    }

    private AuditLogger auditLogger;

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public AuditLoggerFactory getLoggerFactory(String module) {
        return new AuditLoggerFactory();
    }
}
