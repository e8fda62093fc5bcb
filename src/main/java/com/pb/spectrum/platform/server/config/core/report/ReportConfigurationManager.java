/*
 * Declares the report configuration contract, combining the configuration, template-configuration
 * and data-schema provider roles with operations that set system report options and that deploy,
 * add, remove, look up, register and unregister report templates by name.
 */
package com.pb.spectrum.platform.server.config.core.report;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportDataSchemaProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;

import java.net.URL;

public interface ReportConfigurationManager extends ReportConfigurationProvider, ReportTemplateConfigurationProvider, ReportDataSchemaProvider {

    /**
     * ACL type name that guards the system report options; implementations register it and check
     * WRITE permission against it.
     */
    public static final String REPORT_CONFIG_ACL_TYPE = "Platform.System Report Configuration";

    void setSystemReportConfiguration(ReportConfiguration configuration);

    /**
     * Reads a template definition from the archive at the URL and adds it like addReportTemplate.
     */
    void deployReportTemplate(URL carFileURL) throws ReportConfigurationException;

    void addReportTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportConfigurationException;

    void removeReportTemplate(String id) throws ReportConfigurationException;

    /**
     * Returns null when nothing is stored under the name.
     */
    ReportTemplateConfiguration getReportTemplate(String name) throws ReportConfigurationException;

    /**
     * Stores a template directly, bypassing the duplicate check in addReportTemplate.
     */
    void registerTemplate(ReportTemplateConfiguration reportTemplateRegistration);

    void unregisterTemplate(String templateName);

}
