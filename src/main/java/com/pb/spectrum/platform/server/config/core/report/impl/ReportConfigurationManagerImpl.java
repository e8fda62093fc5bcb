/*
 * Keeps the six system report options as persistent attributes and manages report templates stored
 * through a persistence manager. Option setters require WRITE default permission on the report ACL
 * type that start registers. getSystemReportConfiguration and setSystemReportConfiguration move
 * all options at once under the instance lock. A template flows from an archive stream into a
 * definition, then through the specification factory, report engine and converter into a
 * configuration, which registerTemplate saves back as a new definition; imported templates are
 * also published to the runtime. Lookups and listings rebuild configurations from stored
 * definitions by the same three-step conversion.
 */
package com.pb.spectrum.platform.server.config.core.report.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.IterableUtil;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.reporting.ReportException;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplate;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecification;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateSpecificationFactory;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportEngine;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.report.ReportConfigurationPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * The fields marked PersistentAttribute hold the system report options; their initializers give
 * the starting values.
 */
@PersistentManager(persistName="reportManager")
public class ReportConfigurationManagerImpl implements ReportConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(ReportConfigurationManagerImpl.class);

    /**
     * Object type written to the audit entry of setSystemReportConfiguration.
     */
    private static final String OBJECT_TYPE = "Report";

    /**
     * Collaborators below are injected through setters and used without null checks.
     */
    private ReportRuntimeProvider reportRuntimeProvider;
    private ReportRuntimePublisher reportRuntimePublisher;
    private ReportTemplateSpecificationFactory reportTemplateSpecificationFactory;
    private ReportTemplateDefinitionFactory reportTemplateDefinitionFactory;
    private ReportTemplateConverter reportTemplateConverter;
    private ReportEngine reportEngine;
    private ReportConfigurationPersistenceManager reportConfigurationPersistenceManager;
    private AclConfigurationManager aclConfigurationManager;

    /**
     * System Report Options
     *
     */
    @PersistentAttribute
    private boolean storeSnapshot = true;

    @PersistentAttribute
    private boolean archiveReport = false;

    @PersistentAttribute
    private boolean archiveOverwriteExisting = false;

    @PersistentAttribute
    private String defaultOutputFormat = "pdf";

    /**
     * Stored and returned unchanged; this class gives no meaning to individual bits.
     */
    @PersistentAttribute
    private int archiveOutputFilenameTemplateBitmask = 0;

    /**
     * Null until set; setArchivePath does no validation of the path.
     */
    @PersistentAttribute
    private String archivePath = null;

    public void setReportRuntimeProvider(ReportRuntimeProvider runtimeProvider)
    {
    	this.reportRuntimeProvider = runtimeProvider;
    }

    public void setReportRuntimePublisher(ReportRuntimePublisher reportRuntimePublisher) {
        this.reportRuntimePublisher = reportRuntimePublisher;
    }

    public void setReportTemplateSpecificationFactory(ReportTemplateSpecificationFactory reportTemplateSpecificationFactory) {
        this.reportTemplateSpecificationFactory = reportTemplateSpecificationFactory;
    }

    public void setReportEngine(ReportEngine reportEngine) {
        this.reportEngine = reportEngine;
    }

    public void setReportConfigurationPersistenceManager(ReportConfigurationPersistenceManager reportConfigurationPersistenceManager) {
        this.reportConfigurationPersistenceManager = reportConfigurationPersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr)
    {
    	aclConfigurationManager = configMgr;
    }

    public void setReportTemplateDefinitionFactory(ReportTemplateDefinitionFactory reportTemplateDefinitionFactory) {
        this.reportTemplateDefinitionFactory = reportTemplateDefinitionFactory;
    }

    public void setReportTemplateConverter(ReportTemplateConverter reportTemplateConverter) {
        this.reportTemplateConverter = reportTemplateConverter;
    }

    @SystemMethod
    public void start()
    {
    	// Registers the ACL type that every PreAuthorize check in this class names; the arguments
    	// 2 and true are passed on as is.
    	aclConfigurationManager.registerType(REPORT_CONFIG_ACL_TYPE, 2, true);
    }

    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    /**
     * With proxy-based method security, the calls to these setters from
     * setSystemReportConfiguration are self-invocations, so only that method's own identical check
     * applies to them.
     */
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setStoreSnapshot(boolean storeSnapshot) {
        this.storeSnapshot = storeSnapshot;
    }

    public boolean getArchiveReport() {
        return archiveReport;
    }

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveOverwriteExisting(boolean archiveOverwriteExisting) {
        this.archiveOverwriteExisting = archiveOverwriteExisting;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setDefaultOutputFormat(String outputFormat) {
        // Any string, null included, is accepted; no format check is made.
        defaultOutputFormat = outputFormat;
    }

    public int getArchiveOutputFilenameTemplateBitmask(){
        return archiveOutputFilenameTemplateBitmask;
    }

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveOutputFilenameTemplateBitmask(int bitmask) {
        archiveOutputFilenameTemplateBitmask = bitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchivePath(String absolutePath) {
        archivePath = absolutePath;
    }

    /**
     * Builds a new snapshot on each call; sharing the lock with setSystemReportConfiguration keeps
     * the six values from reflecting a half-applied bulk update, though the single setters are not
     * synchronized.
     */
    public synchronized  ReportConfiguration getSystemReportConfiguration() {
        return new ReportConfiguration(getStoreSnapshot(),
                getArchiveReport(),
                getArchiveOverwriteExisting(),
                getDefaultOutputFormat(),
                getArchiveOutputFilenameTemplateBitmask(),
                getArchivePath());
	}

    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    @Audit(
            level = AuditLogger.Level.INFO,
            module = "Platform",
            event = "Update",
            objectId = "Report Options",
            objectType = OBJECT_TYPE,
            tags = "Configuration",
            exceptionConvertsToError = true)
	@Override
    public synchronized void setSystemReportConfiguration(ReportConfiguration configuration) {
		// A null configuration is ignored: no option changes, no exception and no audit error.
		if (configuration == null) {
			return;
		}
		else {
            // Every option is copied, so a configuration carrying a null format or path overwrites
            // the current value with null.
            setStoreSnapshot(configuration.getStoreSnapshot());
            setArchiveReport(configuration.getArchiveReport());
            setArchiveOverwriteExisting(configuration.getArchiveOverwriteExisting());
            setDefaultOutputFormat(configuration.getDefaultOutputFormat());
            setArchiveOutputFilenameTemplateBitmask(configuration.getArchiveOutputFilenameTemplateBitmask());
            setArchivePath(configuration.getArchivePath());
		}
	}

    @Override
    @Transactional
    public void deployReportTemplate(URL carFileURL) throws ReportConfigurationException {
        // try-with-resources closes the stream whether or not the add succeeds; an IOException in
        // this block becomes ReportConfigurationException, while exceptions from addReportTemplate
        // propagate unchanged.
        try (InputStream inputStream = carFileURL.openStream()){
            ReportTemplateDefinition reportTemplateDefinition = reportTemplateDefinitionFactory.create(inputStream);
            // Runs inside this transaction, so a duplicate id fails the whole deploy.
            addReportTemplate(reportTemplateDefinition);
        }
        catch(IOException e){
            throw new ReportConfigurationException(e);
        }
    }

    @Override
    @Transactional
    public void addReportTemplate(ReportTemplateDefinition reportTemplateDefinition) throws ReportConfigurationException {
        if (reportTemplateDefinition == null) {
            throw new IllegalArgumentException("reportTemplateDefinition cannot be null");
        }

        // Empty ids are rejected like null ones, even though the message mentions only null.
        if (reportTemplateDefinition.getId() == null || reportTemplateDefinition.getId().isEmpty()) {
            throw new IllegalArgumentException("reportTemplateDefinition.name cannot be null");
        }

        /*
         * Check for existence of template with same name -- ID is the report name, cannot have
         * duplicate names. If want to install new version of an existing report, the caller needs
         * to explicitly delete the old version prior to calling this method.
         */
        ReportTemplateDefinition existingReportTemplateDefinition = loadReportTemplate(reportTemplateDefinition.getId());
        // Duplicates raise ReportConfigurationException, not IllegalArgumentException, so callers
        // can tell a clash from bad input.
        if (existingReportTemplateDefinition != null) {
            throw new ReportConfigurationException("Report template definition already exists: " + reportTemplateDefinition.getId());
        }

        try {
            // Same definition-to-specification-to-template-to-configuration chain as convert,
            // written inline here so runtime publisher failures share the catch below.
            ReportTemplateSpecification reportTemplateSpecification = reportTemplateSpecificationFactory.create(reportTemplateDefinition);
            ReportTemplate reportTemplate = reportEngine.createTemplate(reportTemplateSpecification);
            ReportTemplateConfiguration reportTemplateConfiguration = reportTemplateConverter.translate(reportTemplate, reportTemplateSpecification);
            // Saves a new definition rebuilt from the configuration's name, template and type;
            // only for an Imported type is the original definition also published to the runtime.
            registerTemplate(reportTemplateConfiguration);
            if (reportTemplateConfiguration.getType() == ReportType.Imported) {
                reportRuntimePublisher.registerTemplate(reportTemplateDefinition);
            }
        }
        catch(ReportException|ReportRuntimeException e){
            // Both engine and runtime failures surface as ReportConfigurationException wrapping
            // the cause.
            throw new ReportConfigurationException(e);
        }
    }

    @Override
    @Transactional
    public void removeReportTemplate(String id) throws ReportConfigurationException {
        // Null or empty ids throw IllegalArgumentException through loadReportTemplate; an unknown
        // id returns below without error.
        ReportTemplateDefinition reportTemplateDefinition = loadReportTemplate(id);
        if (reportTemplateDefinition != null) {
            reportConfigurationPersistenceManager.deleteById(reportTemplateDefinition.getId());
        }
        else {
            return;
        }

        try {
            unregisterTemplate(id);
            // The runtime is notified for every template type, whereas addReportTemplate publishes
            // only Imported ones; a runtime failure becomes ReportConfigurationException.
            reportRuntimePublisher.unregisterTemplate(reportTemplateDefinition);
        }
        catch(ReportRuntimeException e){
            throw new ReportConfigurationException(e);
        }
    }

    @Override
    public ReportTemplateConfiguration getReportTemplate(String name) throws ReportConfigurationException {
        // Remains null when nothing is stored under name; unlike the add and remove paths, name is
        // not checked for null or empty before findById.
        ReportTemplateConfiguration reportTemplateConfiguration = null;

        try {
            // Load report template definition and corresponding report
            ReportTemplateDefinition def = reportConfigurationPersistenceManager.findById(name);
            if (def != null){
                // Conversion rebuilds the engine template each time, so a ReportException here
                // fails the lookup rather than returning null.
                reportTemplateConfiguration = convert(def);
            }
        } catch (ReportException e) {
            throw new ReportConfigurationException(e);
        }

        return reportTemplateConfiguration;
    }

    private ReportTemplateDefinition loadReportTemplate(String id)
    {
        // Guard shared by addReportTemplate and removeReportTemplate; an empty id throws even
        // though the message mentions only null.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id cannot be null");
        }

        // Returns null when no definition has this id, which callers treat as absent.
        return reportConfigurationPersistenceManager.findById(id);
    }

    public Collection<ReportTemplateDefinition> listImportedReportTemplates() {
        // Filters by the enum constant's name string and returns stored definitions without
        // conversion.
        return IterableUtil.asList(reportConfigurationPersistenceManager.findAllByType(ReportType.Imported.name()));
    }

    public Collection<ReportTemplateConfiguration> listReportTemplates() {
        Collection<ReportTemplateConfiguration> reportTemplateConfigurations = new ArrayList<>();
        // A definition that fails conversion is logged and skipped, so one bad template does not
        // fail the listing and the result may hold fewer entries than are stored.
        for (ReportTemplateDefinition def : reportConfigurationPersistenceManager.findAll()) {
            try {
                reportTemplateConfigurations.add(convert(def));
            }
            catch (ReportException e) {
                logger.warn("Unable to convert report definition for " + def.getId());
            }
        }
        return reportTemplateConfigurations;
    }

    @Override
    @Transactional
    public void registerTemplate(ReportTemplateConfiguration reportTemplateConfiguration) {
        if (reportTemplateConfiguration == null) {
            throw new IllegalArgumentException("reportTemplateRegistration cannot be null");
        }

        // Keeps only the configuration's name, template and type; no existence check is made here,
        // so duplicates are blocked only by addReportTemplate.
        ReportTemplateDefinition templateDefinition = new ReportTemplateDefinition(reportTemplateConfiguration.getName(), reportTemplateConfiguration.getTemplate(), reportTemplateConfiguration.getType());
        reportConfigurationPersistenceManager.save(templateDefinition);
    }

    @Override
    public void unregisterTemplate(String templateName)
    {
        // Only null is rejected; an empty name goes straight to deleteById.
        if (templateName == null)
        {
            throw new IllegalArgumentException("templateName cannot be null");
        }

        reportConfigurationPersistenceManager.deleteById(templateName);
    }

    public DataSchema getDataSchema() {
        // Wraps the runtime provider's database in a new DataSchema on each call.
        return new DataSchema(reportRuntimeProvider.getDatabase());
    }

    /**
     * Rebuilds a configuration from a stored definition through the specification factory, report
     * engine and converter; any ReportException propagates to the caller.
     */
    private ReportTemplateConfiguration convert(ReportTemplateDefinition reportTemplateDefinition) throws ReportException {
        ReportTemplateSpecification reportTemplateSpecification = reportTemplateSpecificationFactory.create(reportTemplateDefinition);
        ReportTemplate reportTemplate = reportEngine.createTemplate(reportTemplateSpecification);
        return reportTemplateConverter.translate(reportTemplate, reportTemplateSpecification);
    }
}
