// Stand-in for the host's API of report templates.
package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;

import java.util.Collection;

public interface ReportTemplateConfigurationProvider {
    Collection<ReportTemplateConfiguration> listReportTemplates();

    Collection<ReportTemplateDefinition> listImportedReportTemplates();
}
