// Stand-in for the host's report engine (no renderer): it keeps each template it is handed under
// its name, noting whether the JRXML holds a query string.
package com.pb.spectrum.platform.server.common.reporting.impl;

import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportEngine {
    private final Map<String, ReportTemplate> templates = new ConcurrentHashMap<>();

    public ReportTemplate createTemplate(ReportTemplateSpecification specification) throws ReportException {
        ReportTemplateDefinition definition = specification.getDefinition();
        ReportTemplate template = new ReportTemplate(definition.getId(), new String(definition.getTemplate(), StandardCharsets.UTF_8).contains("<queryString"));
        templates.put(template.getName(), template);
        return template;
    }

    public Map<String, ReportTemplate> getTemplates() {
        return templates;
    }
}
