/*
 * Validates every report attached to a dataflow version and collects the problems as errors rather
 * than stopping at the first one. For each report it requires a template name, loads the template
 * through the report configuration manager and reports a missing template. Only imported templates
 * get further checks. A report using the embedded query needs the template to carry such a query
 * and a connection name the JDBC provider can look up; any other report needs at least one input,
 * each connected to a stage. Both collaborators come in through setters and must be set before
 * validate runs.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

public class ReportValidationRule implements ValidationRule {
    /**
     * The message formats take the report input name or the template name as argument {0}; the
     * plain strings below are fixed messages paired with an empty placeholder map.
     */
    private static final MessageFormat NOT_CONNECTED_MESSAGE_FORMAT = new MessageFormat("Report input [{0}] is not connected to a stage for configuration. " +
            "This needs to be connected when an embedded query is not used.");
    private static final MessageFormat UNABLE_TO_FIND_REPORT_TEMPLATE_MESSAGE_FORMAT = new MessageFormat("Unable to find report template: {0}");
    private static final MessageFormat ERROR_RETRIEVING_REPORT_MESSAGE = new MessageFormat("Error retrieving report: {0}");
    private static final String NO_REPORT_INPUTS_MESSAGE = "No report inputs provided. There should be at least one input.";
    private static final String NULL_DATASOURCE_CONNECTION_NAME_MESSAGE = "Data source connection name cannot be null.";
    private static final String NO_EMBEDDED_QUERY_PROVIDED_MESSAGE = "Report is configured to use embedded query, but there is not one in the report template.";
    private static final String TEMPLATE_NAME_CANNOT_BE_NULL= "Report template name cannot be null";

    /**
     * Used for every report that has a template name; if left null, validate fails with a
     * NullPointerException at the lookup.
     */
    private ReportConfigurationManager reportConfigurationManager;
    /**
     * Consulted only for imported templates whose report uses the embedded query.
     */
    private JdbcDataSourceConfigurationProvider dataSourceConfigurationProvider;

    public void setReportConfigurationManager(ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    public void setDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider dataSourceConfigurationProvider) {
        this.dataSourceConfigurationProvider = dataSourceConfigurationProvider;
    }

    public ValidationResults validate(Object obj) {
        // Only checked when assertions are enabled; otherwise a wrong argument type fails on the
        // cast below.
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();
        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;
        for (DataflowReportDefinition report : dataflow.getReports()) {
            String reportTemplateName = report.getReportTemplateName();
            // A report without a template name gets an error with an empty label and no further
            // checks, and the loop moves on to the next report.
            if (reportTemplateName == null) {
                results.addError(ValidationErrorType.Report, "", TEMPLATE_NAME_CANNOT_BE_NULL,
                		"pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.reportNameNull",
                        Collections.<String,String>emptyMap());
                continue;
            }
		    // The try covers one report, so a ReportConfigurationException for one template is
		    // recorded as an error and the remaining reports are still checked.
		    try {
                ReportTemplateConfiguration reportTemplate = reportConfigurationManager.getReportTemplate(reportTemplateName);
                if (reportTemplate == null) {
                    results.addError(ValidationErrorType.Report, report.getLabel(), UNABLE_TO_FIND_REPORT_TEMPLATE_MESSAGE_FORMAT.format(new Object[]{reportTemplateName}),
                    		"pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.reportTemplateNotFound",
                    		ValidationUtil.createMap(new String[]{reportTemplateName}));
                } else if (reportTemplate.getType() == ReportType.Imported) {
                    ReportTemplateConfiguration reportTemplateConfiguration = reportConfigurationManager.getReportTemplate(reportTemplateName);
                    if (reportTemplateConfiguration == null) {
                        // An IllegalArgumentException is not caught by the handler below, which
                        // catches only ReportConfigurationException, so it leaves validate instead
                        // of becoming an error.
                        throw new IllegalArgumentException("reportTemplateConfiguration not deployed: " + reportTemplateName);
                    }

                    // The two branches are exclusive: an embedded-query report is not checked for
                    // inputs, and a report without an embedded query is not checked for a
                    // connection.
                    if (report.isUseEmbeddedQuery()) {
                        // A missing embedded query is reported but does not stop the
                        // connection-name check below.
                        if (!reportTemplateConfiguration.isHasEmbeddedQuery()) {
                            results.addError(ValidationErrorType.Report, report.getLabel(), NO_EMBEDDED_QUERY_PROVIDED_MESSAGE,
                            		"pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.embeddedQueryInvalidState",
                            		Collections.<String,String>emptyMap());
                        }

                        String dataSourceConnectionName = report.getDataSourceConnectionName();
                        if (dataSourceConnectionName == null) {
                            results.addError(ValidationErrorType.Report, report.getLabel(), NULL_DATASOURCE_CONNECTION_NAME_MESSAGE,
                            		"pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.datasourceConnectionNameNull",
                            		Collections.<String,String>emptyMap());
                            // Without a name there is nothing to look up, so the lookup is skipped
                            // and the loop continues with the next report.
                            continue;
                        }
                        try {
                            // Only checks that the connection can be looked up
                            dataSourceConfigurationProvider.getConnectionByName(dataSourceConnectionName);
                        } catch (DataSourceConfigurationException e) {
                        	// A lookup failure becomes an Exception-type error that is labelled
                        	// with the exception's class name, carries its message and has no
                        	// message key.
                        	results.addError(ValidationErrorType.Exception, e.getClass().getName(),
                            e.getMessage());
                        }
                    } else {
                        Set<DataflowReportInputDefinition> reportInputs = report.getReportInputs();
                        // Null and empty input sets are treated alike and give one error for the
                        // report.
                        if (reportInputs == null || reportInputs.size() == 0) {
                            results.addError(ValidationErrorType.Report, report.getLabel(), NO_REPORT_INPUTS_MESSAGE,
                            		"pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.reportInputMissing",
                            		Collections.<String,String>emptyMap());
                        } else {
                            for (DataflowReportInputDefinition reportInput : reportInputs) {
                                DataflowStageDefinition stage = reportInput.getDataflowStageDefinition();
                                // Each unconnected input gets its own error, so a report with
                                // three unconnected inputs yields three errors.
                                if (stage == null) {
                                    results.addError(ValidationErrorType.Report, report.getLabel(),
                                            NOT_CONNECTED_MESSAGE_FORMAT.format(new Object[]{reportInput.getName()}),
                                            "pb.validations.flowdesignervalidations.dataflow.reportvalidationrule.reportInputNotConnected",
                                    		ValidationUtil.createMap(new String[]{reportInput.getName()}));
                                }
                            }
                        }
                    }
                }
            } catch (ReportConfigurationException e) {
                // e.toString() puts the exception class name as well as its message into the text.
                results.addError(ValidationErrorType.Report,
                        report.getLabel(),
                        ERROR_RETRIEVING_REPORT_MESSAGE.format(new Object[]{e.toString()}));
            }
        }
        // Errors from all reports accumulate in one result; an empty result means every report
        // passed or the dataflow has no reports.
        return results;
    }

}
