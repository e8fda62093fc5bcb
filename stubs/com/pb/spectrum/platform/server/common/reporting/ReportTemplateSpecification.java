// Stand-in for the host's report template specification: what the engine builds a template from.
package com.pb.spectrum.platform.server.common.reporting;

public class ReportTemplateSpecification {
    private final ReportTemplateDefinition definition;

    public ReportTemplateSpecification(ReportTemplateDefinition definition) {
        this.definition = definition;
    }

    public ReportTemplateDefinition getDefinition() {
        return definition;
    }
}
