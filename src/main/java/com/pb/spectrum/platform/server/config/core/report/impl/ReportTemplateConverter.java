package com.pb.spectrum.platform.server.config.core.report.impl;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;

/**
 * Builds the configuration of a template from its specification and the engine's template. The
 * name is the definition's id, the key the templates are stored and looked up under.
 */
public class ReportTemplateConverter {

    public ReportTemplateConfiguration translate(ReportTemplate reportTemplate, ReportTemplateSpecification specification) {
        ReportTemplateDefinition definition = specification.getDefinition();
        // The engine's template only supplies whether it has an embedded query. Name, content and
        // type come from the definition.
        return new ReportTemplateConfiguration(definition.getId(), definition.getTemplate(), definition.getType(), reportTemplate.isHasEmbeddedQuery());
    }
}
