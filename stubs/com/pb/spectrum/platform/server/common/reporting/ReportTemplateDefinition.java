// Stand-in for the host's stored report template: its id (the report name), the template bytes
// (JRXML) and its origin.
package com.pb.spectrum.platform.server.common.reporting;

import java.io.Serializable;

public class ReportTemplateDefinition implements Serializable {
    private final String id;
    private final byte[] template;
    private final ReportType type;

    public ReportTemplateDefinition(String id, byte[] template, ReportType type) {
        this.id = id;
        this.template = template;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public byte[] getTemplate() {
        return template;
    }

    public ReportType getType() {
        return type;
    }
}
