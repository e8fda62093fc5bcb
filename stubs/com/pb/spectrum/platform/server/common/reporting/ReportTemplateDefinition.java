// Stand-in for the host's stored report template: its id (the report name), the template bytes
// (JRXML) and its origin; one read from a CAR is filled in by its setters.
package com.pb.spectrum.platform.server.common.reporting;

import java.io.Serializable;

public class ReportTemplateDefinition implements Serializable {
    private String id;
    private byte[] template;
    private ReportType type;

    public ReportTemplateDefinition() {
    }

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

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public ReportType getType() {
        return type;
    }
}
