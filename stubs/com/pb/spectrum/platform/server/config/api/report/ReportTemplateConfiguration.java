// Stand-in for the host's report template as configured: name, template bytes, origin, and whether
// the template carries its own query.
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportType;

import java.io.Serializable;

public class ReportTemplateConfiguration implements Serializable {
    private final String name;
    private final byte[] template;
    private final ReportType type;
    private final boolean hasEmbeddedQuery;

    public ReportTemplateConfiguration(String name, byte[] template, ReportType type, boolean hasEmbeddedQuery) {
        this.name = name;
        this.template = template;
        this.type = type;
        this.hasEmbeddedQuery = hasEmbeddedQuery;
    }

    public String getName() {
        return name;
    }

    public byte[] getTemplate() {
        return template;
    }

    public ReportType getType() {
        return type;
    }

    public boolean isHasEmbeddedQuery() {
        return hasEmbeddedQuery;
    }
}
