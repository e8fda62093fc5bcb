// Stand-in for the host's factory of report template specifications.
package com.pb.spectrum.platform.server.common.reporting;

public class ReportTemplateSpecificationFactory {
    public ReportTemplateSpecification create(ReportTemplateDefinition definition) throws ReportException {
        return new ReportTemplateSpecification(definition);
    }
}
