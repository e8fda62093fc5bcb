/*
 * Imports audit log archives found during deployment. It accepts only URLs whose file part ends in
 * "_audit.zip", imports the archive's entries through the injected importer and handler, and then
 * deletes the file. It then records the import in both the audit log and the application log.
 * start must run before deploy, since it creates the audit logger that deploy writes to.
 * Undeploying does nothing.
 */
package com.pb.spectrum.platform.server.config.core.deploy.audit;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.common.audit.archive.AuditLogImporter;
import com.pb.spectrum.platform.server.common.audit.core.AuditLogManager;
import com.pb.spectrum.platform.server.common.audit.model.AuditLogHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogArchiveDeployer extends AbstractDeployer
	{
	private static final Logger logger = LoggerFactory.getLogger(AuditLogArchiveDeployer.class);

	private static final String AUDIT_ARCHIVE_EXTENTION = "_audit.zip";

	private AuditLogImporter auditLogImporter;
	private AuditLogHandler auditLogHandler;
	private AuditLogManager auditLogManager;
	private AuditLogger auditLogger;

	public void setAuditLogImporter(AuditLogImporter auditLogImporter)
		{
		this.auditLogImporter = auditLogImporter;
		}

	public void setAuditLogHandler(AuditLogHandler auditLogHandler)
		{
		this.auditLogHandler = auditLogHandler;
		}

	public void setAuditLogManager(AuditLogManager auditLogManager)
		{
		this.auditLogManager = auditLogManager;
		}

	@Override
	public void start()
		{
		super.start();
		// The audit logger is built from the injected manager, so setAuditLogManager must be
		// called before start.
		auditLogger = auditLogManager.getLoggerFactory("Platform")
				.getLogger(AuditLogArchiveDeployer.class);
		}

	public boolean accepts(URL url)
		{
		// For example, a file ending in "nodeA_audit.zip" is accepted, while one ending in
		// "audit.zip" without the underscore is not.
		return url.getFile().endsWith(AUDIT_ARCHIVE_EXTENTION);
		}

	public void deploy(URL url) throws DeploymentException
		{
		try
			{
			File archiveFile = new File(url.getFile());
			// A missing file is skipped without error, so deploying the same URL again after its
			// deletion does nothing.
			if (archiveFile.exists())
				{
				long count = auditLogImporter.importLogs("json", archiveFile, auditLogHandler, true);
				// The archive is removed only after a successful import; getName still works
				// afterwards because the File holds only the path.
				archiveFile.delete();

				LogEvent logEvent = new LogEvent();
				logEvent.setObjectId("Audit Log");
				logEvent.setObjectType("Audit Log");
				logEvent.setEvent("Update");
				logEvent.tag(new String[]{"Configuration", "Audit"});
				auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent, "Deployed audit log archive %s: %d entries", new Object[]{archiveFile.getName(), count});

				logger.info("Deployed audit log archive {}: {} entries", archiveFile.getName(), count);
				}
			}
		catch (IOException e)
			{
			// Only IOException is wrapped into DeploymentException, and the archive is kept when
			// the import throws it, since the delete is never reached.
			throw new DeploymentException("Error deploying audit log archive " + url, e);
			}
		}

	protected void undeployAll() throws DeploymentException
		{
		}

	public void undeploy(URL url) throws DeploymentException
		{
		}

	}
