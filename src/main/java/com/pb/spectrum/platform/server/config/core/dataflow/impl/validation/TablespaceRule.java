/*
 * Checks a dataflow version so that each tablespace id has one writing stage and at least one
 * report. validate first groups stages and reports by their trimmed tablespace id into per-id
 * TablespaceMapping holders. It then runs the per-mapping checks on each group once loading is
 * complete. addReports also resolves each report's template through the injected
 * ReportConfigurationManager, so the setter must be called before validate whenever a report names
 * a template. Every problem is added to one ValidationResults that is returned rather than thrown.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TablespaceRule implements ValidationRule {
    /**
     * Used only by addReports to look up report templates; it is not null-checked, so it must be
     * set before any report that names a template is validated.
     */
    private ReportConfigurationManager reportConfigurationManager;

    public void setReportConfigurationManager(ReportConfigurationManager reportConfigurationManager) {
        this.reportConfigurationManager = reportConfigurationManager;
    }

    /**
     * The assert only runs with assertions enabled; otherwise a wrong argument type fails at the
     * cast below with a ClassCastException.
     */
    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowVersionDefinition);
        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        Map<String , TablespaceMapping> tablespaceMappings = new HashMap<String , TablespaceMapping>();

        // Load all the mappings
        addStages(dataflow.getStages(), tablespaceMappings);
        // Both loaders must finish before any mapping is checked, since a group is only complete
        // once every stage and report is in it; template lookup errors are added here, ahead of
        // the grouping errors.
        addReports(dataflow.getReports(), tablespaceMappings, results);

        // Now validate all the mappings
        for (TablespaceMapping mapping : tablespaceMappings.values()) {
            // The map is a HashMap, so the order of errors across different tablespaces is not
            // fixed.
            validate(mapping, results);
        }

        return results;
    }

    /**
     * The three checks are independent, so one group can produce two errors: two stages on "ts1"
     * with no report gives both the multiple-stages error and the no-reports error. A group is
     * never fully empty, because getMapping is only called right before an add.
     */
    private void validate(TablespaceMapping mapping, ValidationResults results) {

        // Reports on a tablespace that no stage writes to
        if (mapping.getStages().size() == 0 && mapping.getReports().size() > 0) {
            // Only the first report's label is named, even when several reports share the
            // tablespace.
            String report = ((DataflowReportDefinition) mapping.getReports().get(0)).getLabel();
            results.addError(ValidationErrorType.Stage, report, "Report [" + report + "] has no stages writing to it.", "pb.validations.flowdesignervalidations.dataflow.tablespacerule.reportNoWritingStages", ValidationUtil.createMap(report));
        }

        // Only one stage may write to a tablespace
        if (mapping.getStages().size() > 1) {
            // This error carries an empty item name and no message key, so it does not say which
            // tablespace or stages are involved.
            results.addError(ValidationErrorType.Stage, "", "Multiple stages writing to the same tablespace");
        }

        // Stages writing to a tablespace that no report uses
        if (mapping.getReports().size() == 0 && mapping.getStages().size() > 0) {
            // Only the first stage in the group is named in the message.
            String stage = ((DataflowStageDefinition) mapping.getStages().get(0)).getLabel();
            results.addError(ValidationErrorType.Stage, stage, "Stage [" + stage + "] is writing to tablespace connected to no reports", "pb.validations.flowdesignervalidations.dataflow.tablespacerule.reportStageWritingToNotConnectedReport",ValidationUtil.createMap(stage));
        }
    }

    private void addStages(Set<DataflowStageDefinition> stages, Map<String, TablespaceMapping> tablespaceMappings) {

        for (DataflowStageDefinition stage : stages) {
            String tablespaceId = stage.getTablespaceId();

            // Changes null or empty strings to null
            tablespaceId = tablespaceId == null || tablespaceId.trim().length()==0 ? null : tablespaceId.trim();

            if (tablespaceId != null) {
                TablespaceMapping mapping = getMapping(tablespaceId, tablespaceMappings);
                mapping.addStage(stage);
            }
        }
    }

    private void addReports(Set<DataflowReportDefinition> reports, Map<String, TablespaceMapping> tablespaceMappings, ValidationResults results) {

        // A report can both get a template error and be added to a group; the grouping below runs
        // whether or not the template was found.
        for (DataflowReportDefinition report : reports) {

            try {
                String tablespaceId = report.getTablespaceId();

                // Changes null or empty strings to null
                tablespaceId = tablespaceId == null || tablespaceId.trim().length() == 0 ? null : tablespaceId.trim();

                String reportTemplateName = report.getReportTemplateName();
                // With no template name the template checks are skipped, but the report is still
                // grouped by its tablespace id.
                if (reportTemplateName != null) {
                    ReportTemplateConfiguration reportTemplateConfiguration = reportConfigurationManager.getReportTemplate(report.getReportTemplateName());
                    if (reportTemplateConfiguration == null) {
                        results.addError(ValidationErrorType.Report, report.getLabel(), "Unable to find report template: " + report.getReportTemplateName(), "pb.validations.flowdesignervalidations.dataflow.tablespacerule.reportTemplatesNotFound",ValidationUtil.createMap(report.getReportTemplateName()));
                    } else if (tablespaceId == null && reportTemplateConfiguration.getType() == ReportType.Deployed) {
                        results.addError(ValidationErrorType.Report, report.getLabel(), "Report " + report.getLabel() + " has no stage(s) selected.", "pb.validations.flowdesignervalidations.dataflow.tablespacerule.reportNoStagesSelected",ValidationUtil.createMap(report.getLabel()));
                    }
                }

                if (tablespaceId != null) {
                    TablespaceMapping mapping = getMapping(tablespaceId, tablespaceMappings);
                    mapping.addReport(report);
                }
            } catch (ReportConfigurationException e) {
                // The exception skips only this report's grouping, and the loop goes on. Its stage
                // may then be flagged later as writing to a tablespace connected to no reports.
                results.addError(ValidationErrorType.Report, report.getLabel(), "Error retrieving report template: " + e.toString());
            }
        }
    }

    /**
     * Creates and stores an empty holder the first time an id is seen, so stages and reports with
     * the same id share one instance.
     */
    private TablespaceMapping getMapping(String id, Map<String, TablespaceMapping> tablespaceMappings) {
        TablespaceMapping mapping = tablespaceMappings.get(id);
        if (mapping == null) {
            mapping = new TablespaceMapping();
            tablespaceMappings.put(id, mapping);
        }
        return mapping;
    }

    /**
     * Per-tablespace holder; the lists keep insertion order and duplicates, and the raw List
     * getters force callers to cast their elements.
     */
    private static class TablespaceMapping {
        private List<DataflowStageDefinition> stages = new ArrayList<DataflowStageDefinition>();
        private List<DataflowReportDefinition> reports = new ArrayList<DataflowReportDefinition>();

        public void addStage(DataflowStageDefinition stage) {
            this.stages.add(stage);
        }

        public void addReport(DataflowReportDefinition report) {
            this.reports.add(report);
        }

        public List getStages() {
            return this.stages;
        }

        public List getReports() {
            return this.reports;
        }
    }
}
