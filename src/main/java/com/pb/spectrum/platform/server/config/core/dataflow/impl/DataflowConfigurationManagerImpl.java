/*
 * Manages stored dataflow definitions. It creates, updates, deletes, imports and exports them
 * through the persistence manager, keeps per-user check-out locks, and exposes or unexposes
 * versions once they pass validation. An import runs in two steps: the definition is stored first
 * (added, or backed up and then updated), and then a new version is committed and exposed if the
 * imported data is marked exposed. Exposure goes through the exposure configuration manager, the
 * persistence manager and each registrar that accepts the dataflow. Permissions are checked both
 * by Spring Security annotations and by direct calls to the ACL manager. Deployed templates live
 * in an in-memory map keyed by dataflow name, and the stage queries walk connected dataflows and
 * nested stages recursively.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.metadata.Port;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRuntimeException;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;
import com.pb.spectrum.platform.server.config.api.flow.FlowListDescriptor;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataFlowDefinitionWithCheckedOutInfo;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowCleanup;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.StageNameProvider;
import com.pb.spectrum.platform.server.config.core.dataflow.exposure.DataflowConfigurationExposureRegistrar;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.DataflowUnmarshallerAdapter;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.ImportDataflowDefinitionMarshaller;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.dataflow.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.versioning.VersionPersistenceException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;

public class DataflowConfigurationManagerImpl implements
		DataflowConfigurationManager, StageNameProvider {

	/**
	 * Logs under the interface's name, not under this implementation class.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(DataflowConfigurationManager.class);
	/**
	 * User name recorded when nobody is logged in, and the last-modified user for updates that
	 * skip check-out.
	 */
	private static final String SYSTEM = "system";

	/**
	 * Stage name that marks an embedded flow. It is compared ignoring case, and the stage's child
	 * definition is walked instead of the stage itself.
	 */
	private static final String EMBEDDED_FLOW = "embeddedflow";

	/**
	 * Format name passed to the runtime provider with every inspection request.
	 */
	public static final String JSON = "json";

	/**
	 * Asked by addDataflow whether a name is free. This class also implements that interface, and
	 * answers only from dataflow existence.
	 */
	private StageNameProvider stageNameProvider;

	private DataflowPersistenceManager dataflowPersistenceManager;

	private DataflowUnmarshallerAdapter dataflowUnmarshaller;

	private ExposureConfigurationManager exposureConfigurationManager;

	private AclConfigurationManager aclConfigurationManager;

    private StageConfigurationManager stageConfigurationManager;

	private ClassLoaderManager classLoaderManager;

	/**
	 * Each registrar that accepts a dataflow is told when it is exposed or unexposed. It must be
	 * set before either call: doExpose only asserts this, and doUnexpose iterates it directly.
	 */
	private Collection<DataflowConfigurationExposureRegistrar> exposureRegistrars;

	/**
	 * Deployed templates keyed by dataflow name. Writes happen in the synchronized register and
	 * unregister, while the getters read the concurrent map without locking and hand out live
	 * views of it.
	 */
	private Map<String, DataflowVersionDefinition> templates = new ConcurrentHashMap<>();

	/**
	 * Cleanup actions per dataflow type, run after a delete. A null map or a type with no entry
	 * means nothing is run.
	 */
	private Map<DataflowType, List<DataflowCleanup>> dataflowCleanups;

	private Validator validator;

	/**
	 * Supplied as the "module.dir" replacement variable when imported XML is unmarshalled.
	 */
	private String modulesDir;

    private DataflowRuntimeProvider dataflowRuntimeProvider;

    private ServiceRuntimePublisher serviceRuntimePublisher;

    private FlowConfigurationManager flowConfigurationManager;

	private VersionConfigurationManager versionConfigurationManager;

    public void setFlowConfigurationManager(final FlowConfigurationManager configManager) {
        this.flowConfigurationManager = configManager;
    }

    public void setStageConfigurationManager(StageConfigurationManager stageConfigurationManager) {
        this.stageConfigurationManager = stageConfigurationManager;
    }

    public ServiceRuntimePublisher getServiceRuntimePublisher() {
        return serviceRuntimePublisher;
    }

    public void setDataflowRuntimeProvider(DataflowRuntimeProvider dataflowRuntimeProvider) {
        this.dataflowRuntimeProvider = dataflowRuntimeProvider;
	}

    public void setServiceRuntimePublisher(final ServiceRuntimePublisher serviceRuntimePublisher) {
        this.serviceRuntimePublisher = serviceRuntimePublisher;
    }

    public void setClassLoaderManager(final ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setExposureRegistrars(
			Collection<DataflowConfigurationExposureRegistrar> exposureRegistrars) {
		this.exposureRegistrars = exposureRegistrars;
	}

	public void setStageNameProvider(StageNameProvider stageNameProvider) {
		this.stageNameProvider = stageNameProvider;
	}

	public void setDataflowPersistenceManager(
			DataflowPersistenceManager dataflowPersistenceManager) {
		this.dataflowPersistenceManager = dataflowPersistenceManager;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public void setDataflowUnmarshallerAdapter(
			DataflowUnmarshallerAdapter unmarshaller) {
		this.dataflowUnmarshaller = unmarshaller;
	}

	public void setExposureConfigurationManager(
			ExposureConfigurationManager exposureConfigurationManager) {
		this.exposureConfigurationManager = exposureConfigurationManager;
	}

	public void setDataflowCleanups(Map<DataflowType, List<DataflowCleanup>> dataflowCleanups) {
		this.dataflowCleanups = dataflowCleanups;
	}

	public void setAclConfigurationManager(
			AclConfigurationManager configMgr) {
			this.aclConfigurationManager = configMgr;
	}

	public void setVersionConfigurationManager(
			VersionConfigurationManager versionConfigurationManager) {
		this.versionConfigurationManager = versionConfigurationManager;
	}

	public void setModulesDir(String modulesDir) {
		this.modulesDir = modulesDir;
	}

	/**
	 * Registers the three ACL types that this class checks permissions against. The numeric and
	 * boolean arguments are passed as they stand. It must run before any of those checks can find
	 * their type.
	 */
	public void start() {
		aclConfigurationManager.registerType("Platform.Dataflow", 15, true);
		aclConfigurationManager.registerType("Platform.DataflowExpose", 2, true);
		aclConfigurationManager.registerType("Platform.Dataflow Unlock", 2, true);
	}

	@Override
	public DataflowVersionDefinition getDataflowVersion(String id) {
		return (DataflowVersionDefinition) dataflowPersistenceManager
				.loadVersion(id);
	}

	@Override
	public boolean dataflowExists(String dataflowName) {
		return dataflowPersistenceManager.exists(dataflowName);
	}

	@Override
	@PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'READ')")
	public DataflowVersionDefinition getDataflow(String dataflowName) {
		return dataflowPersistenceManager.loadCurrent(dataflowName);
	}

	@Override
	@PreAuthorize("hasPermission(#dataflow.name, 'Platform.Dataflow', 'CREATE')")
	@Transactional
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#dataflow.name", objectType = "#dataflow.type.toString()", tags = {
			"Configuration", "Dataflow" })
	public void addDataflow(DataflowVersionDefinition dataflow)
			throws DataflowConfigurationException {

		// The name is checked through the stage name provider first, so a dataflow cannot take a
		// name the provider reports as used.
		if (!stageNameProvider.isStageNameAvailable(dataflow.getName())) {
			throw new DataflowConfigurationException(
					"Unable to add dataflow. An entity with the name ["
							+ dataflow.getName() + "] already exists.");
		}

		// Only a missing id is filled in, with a random UUID. An id the caller supplied is kept.
		if (dataflow.getId() == null) {
			dataflow.setId(UUID.randomUUID().toString());
		}

		// Existence in persistence is checked separately and reported with its own exception type,
		// which callers can tell apart from the generic name clash above.
		if (dataflowPersistenceManager.exists(dataflow.getName())) {
			throw new DataflowExistsException(dataflow.getName());
		}

		// No logged-in user, for example during internal imports, falls back to SYSTEM so the
		// audit fields are never null.
		String user = getCurrentUser();

		if (user == null) {
			user = SYSTEM;
		}

		// One Date object is used for all four audit fields, so a new dataflow's created and
		// last-modified times are equal.
		java.util.Date date = new java.util.Date();
		dataflow.setCreatedBy(user);
		dataflow.setCreatedDate(date);
		dataflow.setLastModifiedBy(user);
		dataflow.setLastModifiedDate(date);

		// The report configuration is linked back to the dataflow by name, not by the generated
		// id.
		if (dataflow.getReportConfiguration() != null) {
			dataflow.getReportConfiguration().setDataflowDefinitionId(
					dataflow.getName());
		}

		// The user passed here is never null, so persistDataflow always leaves a newly added
		// dataflow checked out to its creator. The ACL entries are created only after the save
		// succeeds.
		persistDataflow(dataflow, user);
		createAcl(dataflow);
	}

	/**
	 * Unmarshals the bytes without replacement variables. It returns null when the unmarshaller
	 * yields nothing, and wraps any failure in a DataflowConfigurationException.
	 */
	public DataflowVersionDefinition parseDataflowXML(byte[] xml)
			throws DataflowConfigurationException {
		try {
			final ImportedDataflow importedDataflow = dataflowUnmarshaller
					.unmarshal(xml);
			return importedDataflow != null ? importedDataflow
					.getDataflow() : null;
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}

	}

	/**
	 * Any exception, including a ValidationException raised while exposing, reaches the caller
	 * wrapped in a DataflowConfigurationException.
	 */
	@Override
	public DataflowVersionDefinition importDataflow(String dataflowXML,
			boolean updateIfExists) throws DataflowConfigurationException {

		try {
			Map<String, String> vars = new HashMap<>();
			vars.put("module.dir", modulesDir);

			final ImportedDataflow importedDataflow = dataflowUnmarshaller
					.unmarshal(dataflowXML, vars);
			importDataflow(importedDataflow, updateIfExists);

			return importedDataflow.getDataflow();
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}
	}

	/**
	 * Storing must come before exposing, because exposure commits and validates a version built
	 * from what was just stored.
	 */
	@Override
	public void importDataflow(final ImportedDataflow importedDataflow,
			final boolean updateIfExists) throws ValidationException,
			DataflowConfigurationException {
		doImportDataflow(importedDataflow, updateIfExists);
		doExposeDataflow(importedDataflow, updateIfExists);

	}

	@Transactional
	void doImportDataflow(final ImportedDataflow importedDataflow,
			final boolean updateIfExists) throws DataflowConfigurationException {
		// Without updateIfExists an existing name stops the import before anything is changed.
		if (dataflowExists(importedDataflow.getName()) && !updateIfExists) {
			throw new DataflowConfigurationException("Dataflow already exists.");
		}

		// The persistence manager adjusts the definition's inputs before either branch below
		// stores it.
		dataflowPersistenceManager.adjustInputsForEWS(importedDataflow
				.getDataflow());

		// Updating first commits the current definition as a backup version named "Backed up
		// <date>". It then saves the import without check-out, so SYSTEM is recorded as the last
		// modifier and no lock is left behind.
		if (dataflowExists(importedDataflow.getName()) && updateIfExists) {
			// Back up dataflow
			DataflowVersionDefinition dataflowVersionDefinition = getDataflow(importedDataflow
					.getName());
			// The backup version carries the time of the backup as its created date, not the
			// original creation time.
			dataflowVersionDefinition.setCreatedDate(new Date());
			commit(dataflowVersionDefinition, "Backed up " + new Date(),
					"Backup existing dataflow due to import");

			// Update existing dataflow
			updateDataflow(importedDataflow.getDataflow(), false);
		} else {
			// addDataflow checks the new dataflow out to the current user, or to SYSTEM when none
			// is logged in. checkIn resolves the user the same way, so the owner matches and the
			// lock is released.
			addDataflow(importedDataflow.getDataflow());

			// Remove dataflow checkout
			checkIn(importedDataflow.getName());
		}
	}

	@Transactional
	void doExposeDataflow(final ImportedDataflow importedDataflow,
			final boolean updateIfExists) throws ValidationException,
			DataflowConfigurationException {

		// Exposes only when the import is marked exposed, and then only if the dataflow is not
		// exposed yet or updating is allowed. Example: marked exposed, already exposed and
		// updateIfExists false gives false, so nothing happens; the same case with updateIfExists
		// true re-exposes.
		boolean expose = importedDataflow.isExposed()
				&& ((!isDataFlowExposed(importedDataflow.getName())) || updateIfExists);

		if (expose) {
			importedDataflow.getDataflow().setCreatedDate(new Date());

			// The imported definition is committed as a new version named "Imported <date>". That
			// version is then loaded back, so doExpose works on the stored copy and its version
			// id.
			final String versionId = commit(importedDataflow.getDataflow(),
					"Imported " + new Date(), "Dataflow imported and exposed");

			if (versionId == null) {
				throw new IllegalArgumentException("versionId cannot be null");
			}

			final ValidationResults results;
			try {
				DataflowVersionDefinition dataflowVersionDefinition = (DataflowVersionDefinition) dataflowPersistenceManager
						.loadVersion(versionId);
				// Passing null for services means no service republishing happens during import.
				results = doExpose(dataflowVersionDefinition, null);

			} catch (Exception e) {
				throw new DataflowConfigurationException(e);
			}
			// A failed validation leaves the dataflow unexposed, and the results are raised as a
			// ValidationException.
			if (!results.isSuccess()) {
				throw new ValidationException(results);
			}
		}
	}

	@Override
	@Transactional
	public boolean isDataFlowExposed(final String dataflowName)
			throws DataflowConfigurationException {
		try {
			return exposureConfigurationManager
					.isEntityExposed(dataflowName, EntityType.Dataflow);
		} catch (ExposureConfigurationException e) {
			throw new DataflowConfigurationException(e);
		}
	}

	/**
	 * The exported XML is flagged as exposed exactly when this version is the one persistence
	 * reports as exposed.
	 */
	@Override
	@Transactional
	public String exportDataflowByVersionId(final String versionId)
			throws DataflowConfigurationException {
		DataflowVersionDefinition dataflowVersionDefinition = (DataflowVersionDefinition) dataflowPersistenceManager
				.loadVersion(versionId);
		final boolean exposed = dataflowPersistenceManager
				.isVersionExposed(versionId);
		return exportDataflow(dataflowVersionDefinition, exposed);
	}

	/**
	 * Exports the current saved definition and never marks it as exposed. An unknown name is
	 * reported as an error.
	 */
	@Override
	public String exportDataflowByID(final String dataflowName)
			throws DataflowConfigurationException {
		final DataflowVersionDefinition dataflowToExport = dataflowPersistenceManager
				.loadCurrent(dataflowName);

		if (dataflowToExport == null) {
			throw new DataflowConfigurationException(
					"Specified dataflow does not exist ID=[" + dataflowName
							+ "]");
		}

		return exportDataflow(dataflowToExport, false);
	}

	/**
	 * With exposed set, the exposed version is exported instead of the current one. A dataflow
	 * with no exposed version is rejected.
	 */
	@Override
	public String exportDataflowByID(final String dataflowName,
			final boolean exposed) throws DataflowConfigurationException {
		try {
			if (!exposed) {
				return exportDataflowByID(dataflowName);
			} else {
				if (!exposureConfigurationManager.isEntityExposed(dataflowName,
						EntityType.Dataflow)) {
					throw new DataflowConfigurationException(
							"Specified dataflow is not exposed ID=["
									+ dataflowName + "]");
				}

				final DataflowVersionDefinition dfToExpose = (DataflowVersionDefinition) exposureConfigurationManager
						.getExposedEntity(dataflowName, EntityType.Dataflow);

				return exportDataflow(dfToExpose, true);
			}
		} catch (ExposureConfigurationException e) {
			throw new DataflowConfigurationException(e);
		}
	}

	/**
	 * Public entry point that always exports with the exposed flag false.
	 */
	public String exportDataflow(final DataflowVersionDefinition dataflow)
			throws DataflowConfigurationException {
		return exportDataflow(dataflow, false);
	}

	/**
	 * The public update always requires the caller to hold the check-out.
	 */
	@Override
	@Transactional
	public void updateDataflow(DataflowVersionDefinition dataflow)
			throws DataflowConfigurationException {
		updateDataflow(dataflow, true);
	}

	@PreAuthorize("hasPermission(#dataflow.name, 'Platform.Dataflow', 'WRITE')")
	@Transactional
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#dataflow.name", objectType = "#dataflow.type.toString()", tags = {
			"Configuration", "Dataflow" })
	public void updateDataflow(DataflowVersionDefinition dataflow,
			boolean requiresCheckout) throws DataflowConfigurationException {
		// The user is read before the try block because the non-check-out branch replaces it with
		// SYSTEM.
		String currentUser = getCurrentUser();
		try {
			if (dataflowPersistenceManager.exists(dataflow.getName()) == false) {
				throw new DataflowConfigurationException(
						"Dataflow does not exist. Update failed: "
								+ dataflow.getName());
			}

			// Whatever id the caller supplied is replaced with the id of the current saved version
			// before saving.
			String dataflowVersionId = dataflowPersistenceManager
					.findCurrentSavedVersionId(dataflow.getName());
			dataflow.setId(dataflowVersionId);
			// With check-out required, the lock must be held by exactly the current user, compared
			// case-sensitively. Example: a lock held by "Admin" and a caller "admin" is rejected
			// here, although loadDataFlow treats that pair as the same user.
			if (requiresCheckout) {
				String checkedOutUser = dataflowPersistenceManager
						.getCheckedOutUser(dataflow.getName());
				if (checkedOutUser == null) {
					throw new DataflowConfigurationException(
							"Dataflow is not checked out. Close and reopen dataflow to check out.");
				} else if (!checkedOutUser.equals(currentUser)) {
					throw new DataflowConfigurationException(
							"Dataflow currently checked out to " + checkedOutUser);
				}
			} else {
				currentUser = SYSTEM;
			}
			dataflow.setLastModifiedBy(currentUser);
			dataflow.setLastModifiedDate(new Date());

			// After saving, a check-out update re-applies the lock to the same user, so it is
			// kept. The SYSTEM path passes null and takes no lock.
			persistDataflow(dataflow, requiresCheckout ? currentUser : null);
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}
	}

	@Override
	@PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'DELETE')")
	@Transactional
	public void deleteDataflow(String dataflowName)
			throws DataflowConfigurationException {
		try {
			// Deleting a name that does not exist, or whose current definition cannot be loaded,
			// is a silent no-op.
			if (dataflowPersistenceManager.exists(dataflowName)) {
				final DataflowVersionDefinition deletedDataflow = dataflowPersistenceManager
						.loadCurrent(dataflowName);

				if (deletedDataflow == null) {
					logger.debug("Dataflow {} not found.", dataflowName);
				} else {
					doDeleteDataflow(deletedDataflow);
				}
			}
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}
	}

	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#deletedDataflow.name", objectType = "#deletedDataflow.type.toString()", tags = {
			"Configuration", "Dataflow" })
	@Transactional
	void doDeleteDataflow(DataflowVersionDefinition deletedDataflow)
			throws Exception {
		// The steps run in order: unexpose, remove from persistence, drop ACL entries, run type
		// cleanups. deleteAcl runs after unexpose because the unexpose permission check reads the
		// Platform.DataflowExpose entry for this name. The cleanups receive the in-memory
		// definition, because the stored one is already gone.
		unexpose(deletedDataflow.getName(), true);
		dataflowPersistenceManager.remove(deletedDataflow.getName());
		deleteAcl(deletedDataflow.getName());
		cleanup(deletedDataflow);

	}

	@Override
	@PostFilter("hasPermission(filterObject.name, 'Platform.Dataflow', 'READ')")
	public List<DataflowDescriptor> listDataflows()
			throws DataflowConfigurationException {
		try {
			Collection<ExposedEntityDescriptor> exposedDataflows = exposureConfigurationManager
					.listExposedEntityDescriptors(EntityType.Dataflow);
			// Collects the entity ids whose exposure descriptor reports exposed. They are matched
			// against each dataflow descriptor's id, not its name.
			Set<String> exposedDataflowIds = new HashSet<>();
			for (ExposedEntityDescriptor desc : exposedDataflows) {
				if (desc.isExposed()) {
					exposedDataflowIds.add(desc.getEntityId());
				}
			}
			Collection<DataflowDescriptor> dataflowDescriptors = dataflowPersistenceManager
					.list();
			for (DataflowDescriptor desc : dataflowDescriptors) {
				if (exposedDataflowIds.contains(desc.getId())) {
					desc.setExposed(true);
				}
			}
			// The result is a fresh list, which the @PostFilter then trims to the entries the
			// caller may read.
			return new ArrayList<DataflowDescriptor>(dataflowDescriptors);
		} catch (ExposureConfigurationException e) {
			throw new DataflowConfigurationException(e);
		}
	}

	@Override
	@PostFilter("hasPermission(filterObject.name, 'Platform.Dataflow', 'READ')")
	public List<DataflowDescriptor> listDataflowsFullDetails()
			throws DataflowConfigurationException {
		try {
			Collection<ExposedEntityDescriptor> exposedDataflows = exposureConfigurationManager
					.listExposedEntityDescriptors(EntityType.Dataflow);
			Set<String> exposedDataflowIds = new HashSet<>();
			for (ExposedEntityDescriptor desc : exposedDataflows) {
				if (desc.isExposed()) {
					exposedDataflowIds.add(desc.getEntityId());
				}
			}
			Collection<DataflowDescriptor> dataflowDescriptors = dataflowPersistenceManager
					.list();
			// Unlike listDataflows, this makes one check-out lookup per dataflow to fill in the
			// lock holder.
			for (DataflowDescriptor desc : dataflowDescriptors) {
				final String checkedOutUser = dataflowPersistenceManager
						.getCheckedOutUser(desc.getName());
				desc.setCheckedOutUser(checkedOutUser);

				if (exposedDataflowIds.contains(desc.getId())) {
					desc.setExposed(true);
				}

			}
			return new ArrayList<DataflowDescriptor>(dataflowDescriptors);
		} catch (ExposureConfigurationException e) {
			throw new DataflowConfigurationException(e);
		}
	}

	@Override
	public ValidationResults validateDataflow(String dataflowName) {
		final ValidationResults results = new ValidationResults();
		final DataflowVersionDefinition dataflow = dataflowPersistenceManager
				.loadCurrent(dataflowName);
		// A missing dataflow is reported as an error in the results instead of being thrown.
		if (dataflow == null) {
			results.addError(ValidationErrorType.Dataflow, dataflowName,
					"Dataflow " + dataflowName + " does not exist");
		} else {
			results.mergeResults(validateDataflow(dataflow));
		}

		return results;
	}

	@Override
	public ValidationResults validateDataflow(DataflowVersionDefinition dataflow) {
		final ValidationResults results = new ValidationResults();
		// This method never throws on validator failures. A ValidationRuntimeException contributes
		// its own results. Any other exception becomes one Exception error keyed by its class
		// name, with its message, or with the class name again when the message is null.
		try {
			results.mergeResults(validator.validate(dataflow));
		} catch (ValidationRuntimeException e) {
			results.mergeResults(e.getResults());
		} catch (Exception e) {
			if (e.getMessage() != null) {
				results.addError(ValidationErrorType.Exception, e.getClass()
						.getName(), e.getMessage());
			} else {
				results.addError(ValidationErrorType.Exception, e.getClass()
						.getName(), e.getClass().getName());
			}
		}
		return results;
	}

	@Override
	public InspectionInfo inspectDataflow(
			DataflowVersionDefinition dataflowVersionDefinition,
			List<InspectionInputData> inspectionInputData,
			boolean isClientFileSupported) throws ValidationException {
		// The monitor starts before validation, so its timing covers validation as well as the
		// runtime inspection.
		final Monitor monitor = MonitorFactory
				.start("DataflowConfigurationManager");

		if (logger.isTraceEnabled()) {
			logger.trace("submit dataflow dataflowVersionDefinitionId="
					+ dataflowVersionDefinition.getId());
		}

        // Validation runs before any runtime inspection, and an invalid dataflow is rejected with
        // its results. The monitor is stopped however the inspection ends.
		try {
        final ValidationResults validationResults = validateDataflow(dataflowVersionDefinition);
        if (!validationResults.isSuccess()) {
            throw new ValidationException(validationResults);
		}

		// The inspection bundles the definition, the caller's input data and the client-file flag.
		// The result comes from the runtime provider in the JSON format.
		final DataflowInspection inspection = new DataflowInspection(
				dataflowVersionDefinition,
				inspectionInputData,
				isClientFileSupported);

        return dataflowRuntimeProvider.inspectDataflow(inspection, JSON);
		} finally {
			monitor.stop();
		}
	}

	@Override
	@Transactional
	@PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'READ') || hasPermission(#dataflowName, 'Platform.DataflowExpose', 'READ')")
	public DataflowVersionDefinition loadCurrent(final String dataflowName) {
		return dataflowPersistenceManager.loadCurrent(dataflowName);
	}

	@Override
	@Transactional
	@PreAuthorize("hasPermission(#dataflowName, 'Platform.Dataflow', 'WRITE') || hasPermission(#dataflowName, 'Platform.DataflowExpose', 'WRITE')")
	public DataflowVersionDefinition checkOut(final String dataflowName)
			throws DataflowConfigurationException {

		// The existence check is tried at most twice and stops at the first true. Example: false
		// then true proceeds; false twice throws "Unable to checkout".
		final int MAX_RETRIES = 2;

		boolean exists = false;
		int retries = 0;
		while (!exists && retries < MAX_RETRIES) {
			exists = dataflowPersistenceManager.exists(dataflowName);
			++retries;
		}

		if (!exists) {
			throw new DataflowConfigurationException(
					"Unable to checkout dataflow " + dataflowName);
		}

		final String currentUser = getCurrentUser();

		// The check-out is requested for the caller without reading the current lock holder first.
		// The method then returns the current definition.
		dataflowPersistenceManager.checkOut(dataflowName, currentUser);

		if (logger.isTraceEnabled()) {
			logger.trace("Dataflow " + dataflowName + " checked out by "
					+ currentUser);
		}

		return dataflowPersistenceManager.loadCurrent(dataflowName);

	}

	@Override
	@Transactional
	public void checkIn(final String dataflowName)
			throws DataflowConfigurationException {
		// Falls back to SYSTEM, so imports run without a logged-in user can release the check-out
		// that addDataflow took.
		final String currentUser = getCurrentUser() != null ? getCurrentUser() : SYSTEM;

		final DataflowVersionDefinition persistentDataflow = dataflowPersistenceManager
				.loadCurrent(dataflowName);

		// A missing dataflow, or one that is not checked out, makes check-in a no-op.
		if (persistentDataflow != null) {
			final String checkedOutUser = dataflowPersistenceManager
					.getCheckedOutUser(dataflowName);

			// Only try to check in when actually checked out
			if (checkedOutUser != null) {
				if (!checkedOutUser.equals(currentUser)) {
					throw new DataflowConfigurationException(
							"Dataflow currently checked out to "
									+ checkedOutUser);
				}
				// The false flag marks a normal check-in. forceCheckIn and unlock pass true to
				// skip ownership.
				dataflowPersistenceManager.checkIn(dataflowName, false);
				if (logger.isTraceEnabled()) {
					logger.trace("Dataflow " + dataflowName
							+ " checked in by " + currentUser);
				}
			}
		}

	}

	@Override
	@Transactional
	@SystemMethod
	public void forceCheckIn(final String dataflowName)
			throws DataflowConfigurationException {
		// Releases the lock without any owner check. The logged user may be null when nobody is
		// logged in.
		dataflowPersistenceManager.checkIn(dataflowName, true);

		String currentUser = getCurrentUser();
		logger.warn("Dataflow " + dataflowName
				+ " was forcefully checked in by " + currentUser);
	}

	@Override
	@Transactional
    @PreAuthorize("hasDefaultPermission( 'Platform.Dataflow Unlock', 'WRITE')")
	public void unlock(final String dataflowName)
			throws DataflowConfigurationException {
		// Performs the same forced check-in as forceCheckIn, but the caller needs the default
		// WRITE permission on Platform.Dataflow Unlock.
		dataflowPersistenceManager.checkIn(dataflowName, true);

		final String currentUser = getCurrentUser();
		logger.warn("Dataflow " + dataflowName
				+ " was forcefully checked in by " + currentUser);
	}

	@Override
	@Transactional
	public ValidationResults expose(final String versionId)
			throws DataflowConfigurationException {
		if (versionId == null) {
			throw new IllegalArgumentException("versionId cannot be null");
		}
		try {
			// The permission is checked directly because the dataflow name is known only after the
			// version is loaded. The AccessDeniedException is then wrapped by the catch below,
			// like every other failure.
			final DataflowVersionDefinition dataflowVersionDefinition = (DataflowVersionDefinition) dataflowPersistenceManager
					.loadVersion(versionId);
			if (!aclConfigurationManager.hasPermission(
					dataflowVersionDefinition.getName(),
					"Platform.DataflowExpose",
					SpectrumPermission.WRITE.getMask())) {
				throw new AccessDeniedException("Unauthorized Access");
			}
			// Gathers the exposed Service dataflows that depend on this one, directly or through
			// other services, so they are updated after exposure.
			final List<String> servicesUsingTheSubFlow = getExposedServiceForASubFlow(versionId);
			return doExpose(dataflowVersionDefinition, servicesUsingTheSubFlow);
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}

	}

	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Expose", exceptionConvertsToError = true, objectId = "#dataflowVersionDefinition.name", objectType = "#dataflowVersionDefinition.type.toString()", tags = {
			"Configuration", "Dataflow" })
	private ValidationResults doExpose(
			final DataflowVersionDefinition dataflowVersionDefinition,
			List<String> servicesUsingDataFlow)
			throws Exception {

		// Nothing is changed unless validation succeeds. The results are returned either way, so
		// callers must check isSuccess.
		final ValidationResults results = validateDataflow(dataflowVersionDefinition);
		if (results.isSuccess()) {
			// Persistence exposes by version id. Dependent services are updated only after that,
			// and only when the list is non-null and non-empty.
			dataflowPersistenceManager
					.expose(dataflowVersionDefinition.getId());
			if (servicesUsingDataFlow != null
					&& !servicesUsingDataFlow.isEmpty()) {
                serviceRuntimePublisher.updateServices(servicesUsingDataFlow);
			}

			// Register the exposed dataflow with every accepting registrar
			assert exposureRegistrars != null : "exposureRegistrars cannot be null";

			for (DataflowConfigurationExposureRegistrar registrar : exposureRegistrars) {
				if (registrar.accepts(dataflowVersionDefinition)) {
					registrar.register(dataflowVersionDefinition, true);
				}
			}
		}
		return results;
	}

	private void cleanup(final DataflowVersionDefinition dataflowVersionDefinition) {
	    assert dataflowVersionDefinition != null : "dataflowVersionDefinition cannot be null";

	    // A null cleanup map means no cleanups were configured, and a type with no entry runs
	    // none.
	    if (dataflowCleanups == null) {
            return;
        }

        List<DataflowCleanup> cleanups =
                dataflowCleanups.getOrDefault(dataflowVersionDefinition.getType(), Collections.emptyList());

	    cleanups.forEach(c -> c.cleanup(dataflowVersionDefinition));
    }

	@Override
	@Transactional
	public void unexpose(final String dataflowId)
			throws DataflowConfigurationException {
		// A plain unexpose tells the registrars that the dataflow still exists.
		unexpose(dataflowId, false);
	}

	@Transactional
	protected void unexpose(final String dataflowId, boolean deleted)
			throws DataflowConfigurationException {

		if (dataflowId == null) {
			throw new IllegalArgumentException("dataflowName cannot be null");
		}

        try {
            // The exposed definition is fetched before the exposure record is removed, so
            // doUnexpose receives the version that was exposed.
            final DataflowVersionDefinition dataflowVersionDefinition = (DataflowVersionDefinition) exposureConfigurationManager
                    .getExposedEntity(dataflowId, EntityType.Dataflow);
            exposureConfigurationManager.unexpose(dataflowId, EntityType.Dataflow);
            // When nothing was exposed, only the exposure manager call runs. No permission check
            // or registrar call is made.
            if (dataflowVersionDefinition != null) {
                doUnexpose(dataflowVersionDefinition, deleted);
            }
        } catch (ExposureConfigurationException e) {
            throw new DataflowConfigurationException(e);
        }
    }

	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Unexpose", exceptionConvertsToError = true, objectId = "#dataflowVersionDefinition.name", objectType = "#dataflowVersionDefinition.type.toString()", tags = {
			"Configuration", "Dataflow" })
	private void doUnexpose(
			final DataflowVersionDefinition dataflowVersionDefinition,
			final boolean deleted) throws DataflowConfigurationException {

		// Requires WRITE on Platform.DataflowExpose for the dataflow's name. The name, not the
		// version id, is then used to unexpose in persistence.
		if (!aclConfigurationManager.hasPermission(
				dataflowVersionDefinition.getName(),
				"Platform.DataflowExpose",
				SpectrumPermission.WRITE.getMask())) {
			throw new AccessDeniedException("Unauthorized access");
		}

		dataflowPersistenceManager.unexpose(dataflowVersionDefinition.getName());

		// Unregister the dataflow from every accepting registrar
		for (DataflowConfigurationExposureRegistrar registrar : exposureRegistrars) {
			if (registrar.accepts(dataflowVersionDefinition)) {
				registrar.unregister(dataflowVersionDefinition, deleted);
			}
		}
    }

	@Override
	public synchronized void register(
			DataflowTemplateConfiguration dataflowTemplateConfiguration)
			throws DataflowConfigurationException {
		// A null configuration is ignored. The XML is unmarshalled with the template's own
		// replacement variables, and the vendor and version are stamped from the specification.
		if (dataflowTemplateConfiguration != null) {
			try {
				final DataflowTemplateSpecification dataflowTemplateSpecification = dataflowTemplateConfiguration
						.getDataflowTemplateSpecification();

				final ImportedDataflow importedDF = dataflowUnmarshaller
						.unmarshal(
								dataflowTemplateSpecification.getDataflowXML(),
								dataflowTemplateSpecification
										.getVariableReplacements());

				logger.trace("Registering Template: {}", importedDF.getName());

				final DataflowVersionDefinition def = importedDF.getDataflow();
				def.setVendor(dataflowTemplateSpecification.getVendor());
				def.setVersion(dataflowTemplateSpecification.getVersion());

				// A second template with the same name is rejected, and the first stays
				// registered.
				if (templates.containsKey(def.getName())) {
					throw new DataflowConfigurationException("Dataflow template ["
							+ def.getName() + "] already deployed");
				} else {
					templates.put(def.getName(), def);
					logger.trace("Registered Template:  " + def.getName());
				}
			} catch (DataflowConfigurationException e) {
				throw e;
			} catch (Exception e) {
				throw new DataflowConfigurationException(e);
			}
		}
	}

	public synchronized void unregister(
			DataflowTemplateConfiguration dataflowTemplateConfiguration)
			throws DataflowConfigurationException {
		if (dataflowTemplateConfiguration != null) {
			try {
				final DataflowTemplateSpecification dataflowTemplate = dataflowTemplateConfiguration
						.getDataflowTemplateSpecification();
				// The XML is unmarshalled again only to learn the template name. Removing a name
				// that is not registered has no effect.
				final ImportedDataflow def = dataflowUnmarshaller.unmarshal(
						dataflowTemplate.getDataflowXML(),
						dataflowTemplate.getVariableReplacements());

				templates.remove(def.getName());
			} catch (Exception e) {
				throw new DataflowConfigurationException(e);
			}
		}
	}

	public Set<String> getTemplateNames() {
		// Returns the live key view, so later registrations show up in it, and removing a key from
		// it removes that template.
		return templates.keySet();
	}

	@Override
	public Collection<DataflowVersionDefinition> getAllTemplates() {
		return templates.values();
	}

	@Override
	public DataflowVersionDefinition getTemplate(String id) {
		return templates.get(id);
	}

	@Override
	public boolean isConnectedToDataflow(String stageName) {
		// Counts only dataflows connected directly, not through subflows.
		Set<String> dataflows = getDirectlyConnectedDataflows(stageName);
		return dataflows.size() > 0;
	}

	@Override
	@Transactional
	public List<DataflowDescriptor> unpublishConnectedDataflows(String stageName) {
		return unpublishConnectedDataflows(stageName, true);
	}

	@Override
	@Transactional
	public List<DataflowDescriptor> unpublishConnectedDataflows(
			String stageName, boolean requiresCheckout) {
		List<DataflowDescriptor> problemDataflows = new ArrayList<>();
		// Includes dataflows connected indirectly through subflows, and the returned names are
		// looked up one by one.
		Set<String> dataflowIds = getConnectedDataflowsByStage(stageName, true);
		for (String dataflowId : dataflowIds) {
			DataflowVersionDefinition dataflow = getDataflow(dataflowId);
			try {
				unexpose(dataflow.getName());
			} catch (DataflowConfigurationException e) {
				DataflowDescriptor desc = new DataflowDescriptor(dataflowId,
						dataflow, true);
				problemDataflows.add(desc);
			}
		}

		return problemDataflows;

	}

	/**
	 * Exports the dataflow as XML.
	 * 
	 * @param dataflow
	 *            The dataflow to export
	 * @param exposed
	 *            Whether the exported dataflow is marked as exposed
	 * @return The XML representation of the dataflow
	 * @throws DataflowConfigurationException
	 */
	private String exportDataflow(final DataflowVersionDefinition dataflow,
			final boolean exposed) throws DataflowConfigurationException {

		if (dataflow == null) {
			throw new DataflowConfigurationException(
					"null dataflow passed in.");
		}

		// A name that is null or only whitespace is rejected before any marshalling.
		if (dataflow.getName() == null || dataflow.getName().trim().length() == 0) {
			throw new DataflowConfigurationException(
					"Dataflow must have a valid name before exporting.");
		}

		try {
			final ImportedDataflow importedDataflow = new ImportedDataflow();
			importedDataflow.setDataflow(dataflow);
			importedDataflow.setExposed(exposed);

			final ImportDataflowDefinitionMarshaller marshaller = new ImportDataflowDefinitionMarshaller();
			final String XML = marshaller.marshall(importedDataflow);
			// An XML comment with the export time, the current user and the local host name is
			// placed before the marshalled XML. A failed host lookup is wrapped like any other
			// error.
			final String XML_WITH_COMMENT = "<!--Exported " + new Date()
					+ " by " + getCurrentUser() + " from "
					+ InetAddress.getLocalHost().getHostName() + "-->" + XML;

			// The text is parsed into a DOM and written back through XMLUtil, so the returned
			// string is that serializer's rendering, comment included.
			final Document doc = XMLUtil.createDocument(XML_WITH_COMMENT);
			return XMLUtil.asXML(doc);
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}
	}

	/**
	 * Retrieves the username of the logged in user
	 * 
	 * @return The loggedin username
	 */
	private String getCurrentUser() {
		// May return null when nobody is logged in. Callers substitute SYSTEM where a name must be
		// stored.
		return SecurityHelper.getInstance().getLoggedInUsername();
    }

    private void createAcl(final DataflowVersionDefinition dataflow) {
		// Every dataflow gets entries for Platform.Dataflow and Platform.DataflowExpose, and a Job
		// dataflow also gets one for Platform.Job.
		aclConfigurationManager.createAce("Platform.Dataflow", dataflow.getName());
		aclConfigurationManager.createAce("Platform.DataflowExpose", dataflow.getName());

		if (dataflow.getType() == DataflowType.Job) {
			aclConfigurationManager.createAce("Platform.Job", dataflow.getName());
		}
	}

    private void deleteAcl(final String dataflowId) {
		// Removes only the Platform.Dataflow and Platform.DataflowExpose entries for the name.
		aclConfigurationManager.deleteAce("Platform.Dataflow", dataflowId);
		aclConfigurationManager.deleteAce("Platform.DataflowExpose", dataflowId);
	}

	private void persistDataflow(
			DataflowVersionDefinition dataflowVersionDefinition,
			String checkOutUser) {
		// Saves as the current definition first. A non-null user then checks the dataflow out to
		// that user, and null leaves the lock state unchanged.
		dataflowPersistenceManager.saveCurrent(dataflowVersionDefinition);
		if (checkOutUser != null) {
			dataflowPersistenceManager.checkOut(
					dataflowVersionDefinition.getName(), checkOutUser);
		}
	}

	@Override
	public Set<String> getConnectedDataflowsByStage(final String stageName,
			final boolean includeSubflows) {

		// With subflows included, the result is the transitive closure computed by
		// addConnectedDataflows. Otherwise it is the direct lookup.
		if (includeSubflows) {
			// traverse the dataflow hierarchy
			Set<String> connectedDataflows = new HashSet<>();
			addConnectedDataflows(connectedDataflows, stageName);
			return connectedDataflows;
		}

		// just directly connected
		return getDirectlyConnectedDataflows(stageName);
	}

	@Override
	public Collection<DataflowDescriptor> listConnectedDataflowsByStage(
			final String stageName) {
		return dataflowPersistenceManager.listConnectedDataflowsByStage(stageName);
	}

	@Override
	public Set<String> getConnectedDataflowsByReportTemplate(
			final String reportTemplateName) {

		// A null template name is rejected. Otherwise the connected dataflows' names are collected
		// into a set, which drops duplicates.
		if (reportTemplateName == null) {
			throw new IllegalArgumentException(
					"reportTemplateName cannot be null");
		}

		return dataflowPersistenceManager
				.listConnectedDataflowsByReportTemplate(reportTemplateName)
				.stream().map(FlowDescriptor::getName)
				.collect(Collectors.toSet());

    }

    private void addConnectedDataflows(Set<String> connectedDataflows,
            String stageName) {

        // Each dataflow found is queried again as a stage name, so dataflows that use it are found
        // too. The accumulating set doubles as the visited set, which stops cycles. Example: stage
        // S used by A, and A used by B, gives {A, B}.
        Set<String> definitions = getDirectlyConnectedDataflows(stageName);
        for (String definition : definitions) {
            if (!connectedDataflows.contains(definition)) {
                connectedDataflows.add(definition);
                addConnectedDataflows(connectedDataflows, definition);
            }
        }
    }

    private Set<String> getDirectlyConnectedDataflows(String stageName) {
        // Always asks persistence with the flag false.
        return dataflowPersistenceManager.listConnectedDataflowNamesByStage(stageName, false);
    }

    @Override
    public boolean isStageNameAvailable(final String stageName) {
        assert stageName != null : "stageName cannot be null";

        // A name is available exactly when no dataflow of that name exists. Other kinds of entity
        // are not consulted here.
        return !dataflowExists(stageName);
    }

	private String commit(DataflowVersionDefinition dataflowVersionDefinition,
			String name, String comment) {
		// Sets the version name and comment on the passed definition itself, then returns the id
		// that addVersion assigns.
		dataflowVersionDefinition.setVersionName(name);
		dataflowVersionDefinition.setVersionComment(comment);
		return dataflowPersistenceManager.addVersion(dataflowVersionDefinition);
	}

	@Override
	public List<String> getSourceSinkStageNames(String dataFlowName,
			boolean exposed, boolean overWritableOnly)
			throws DataflowConfigurationException {
		try {
			final List<String> sourcesinkNames = new ArrayList<>();
			final DataflowVersionDefinition dataflowVersionDefinition;
			// Reads the exposed version when asked, otherwise the current saved one. The top level
			// gets an empty label, so its stage labels stay unprefixed.
			if (exposed) {
				dataflowVersionDefinition = (DataflowVersionDefinition) exposureConfigurationManager
						.getExposedEntity(dataFlowName, EntityType.Dataflow);
			} else {
				dataflowVersionDefinition = getDataflow(dataFlowName);
			}
			addDataflowSourceSinkStageNames("",
					dataflowVersionDefinition.getStages(), overWritableOnly,
					sourcesinkNames);
			return sourcesinkNames;
		} catch (ValidationException e) {
			// A validation failure is reported with a fixed message, and its results are not
			// passed on.
			throw new DataflowConfigurationException("Invalide dataflow");
		} catch (DataflowConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new DataflowConfigurationException(e);
		}
	}

	private boolean isSourceSinkStage(
			DataflowStageDefinition dataflowStageDefinition)
			throws DataflowConfigurationException {
		// A stage with no configured metadata is an error, reported with the stage's label.
		final StageMetadata stageMetadata = stageConfigurationManager
				.getStage(dataflowStageDefinition.getStageName());
		if (stageMetadata == null) {
			throw new DataflowConfigurationException("Stage "
					+ dataflowStageDefinition.getLabel()
					+ " has not been configured.");
		}
		final List<Port> inputPorts = stageMetadata.getStageInterface()
				.getInputPorts();
		final List<Port> outputPorts = stageMetadata.getStageInterface()
				.getOutputPorts();
		int inputPortNumber = 0;
		int outputPortNumber = 0;
		// dynamic ports count as one required port
		if (stageMetadata.isAllowDynamicInputPorts()) {
			inputPortNumber = inputPortNumber + 1;
		}
		if (stageMetadata.isAllowDynamicOutputPorts()) {
			outputPortNumber = outputPortNumber + 1;
		}
		if (inputPorts != null && !inputPorts.isEmpty()) {
			for (final Port p : inputPorts) {
				if (!p.isOptional()) {
					inputPortNumber = inputPortNumber + 1;
				}
			}
		}
		if (outputPorts != null && !outputPorts.isEmpty()) {
			for (final Port p : outputPorts) {
				if (!p.isOptional()) {
					outputPortNumber = outputPortNumber + 1;
				}
			}
		}
		return (inputPortNumber == 0 && outputPortNumber > 0)
				|| (inputPortNumber > 0 && outputPortNumber == 0);
	}	
	
	private void getSourceSinkStageNames(final String dataflowLabel,
			final DataflowVersionDefinition dataflowVersionDefinition,
			boolean overwritableOnly, final List<String> sourcesinkNames)
			throws ValidationException, ExposureConfigurationException,
			DataflowConfigurationException {
		// Null-safe step into an embedded flow's child definition. A null child contributes
		// nothing.
		if (dataflowVersionDefinition != null) {
			addDataflowSourceSinkStageNames(dataflowLabel,
					dataflowVersionDefinition.getStages(), overwritableOnly,
					sourcesinkNames);
		}
	}
	
	private void getSubflowSourceSinkStageNames(final String dataflowLabel,
			final String dataflowName, boolean overwritableOnly,
			final List<String> sourcesinkNames) throws ValidationException,
			ExposureConfigurationException, DataflowConfigurationException {
		// Uses the exposed version of the subflow named by the stage. A subflow with no exposed
		// version contributes nothing.
		final DataflowVersionDefinition dataflowVersionDefinition = (DataflowVersionDefinition) exposureConfigurationManager
				.getExposedEntity(dataflowName, EntityType.Dataflow);
		if (dataflowVersionDefinition != null) {
			addDataflowSourceSinkStageNames(dataflowLabel,
					dataflowVersionDefinition.getStages(), overwritableOnly,
					sourcesinkNames);
		}
	}	

	private void addDataflowSourceSinkStageNames(final String dataflowLabel,
			final Set<DataflowStageDefinition> dataflowStageDefinitions,
			boolean overwritableOnly, final List<String> sourcesinkNames)
			throws ValidationException, ExposureConfigurationException,
			DataflowConfigurationException {
		if (dataflowStageDefinitions != null
				&& !dataflowStageDefinitions.isEmpty()) {
			for (DataflowStageDefinition dataflowStageDefinition : dataflowStageDefinitions) {
				String stageLabel = dataflowStageDefinition.getLabel();
				// Labels build a dotted path from the top level. Example: an embedded stage "E"
				// holding "Reader" gives "E.Reader", and a subflow stage "S" inside "E" holding
				// "Writer" gives "E.S.Writer".
				if (!StringUtils.isEmpty(dataflowLabel)) {
					stageLabel = dataflowLabel + "." + stageLabel;
				}
				// Embedded flows are checked first, then subflows, then plain source and sink
				// stages. A stage of the first two kinds is never tested as a source or sink
				// itself.
				if (EMBEDDED_FLOW.equalsIgnoreCase(dataflowStageDefinition
						.getStageName())) {					
					getSourceSinkStageNames(stageLabel,
							dataflowStageDefinition
									.getChildDataflowVersionDefinition(),
							overwritableOnly, sourcesinkNames);

				} else if (isSubflowStage(dataflowStageDefinition.getStageName())) {
					getSubflowSourceSinkStageNames(stageLabel,
							dataflowStageDefinition.getStageName(),
							overwritableOnly, sourcesinkNames);
					
				} else if (isSourceSinkStage(dataflowStageDefinition)) {
					// With overwritableOnly set, a source or sink stage is listed only if its
					// settings class implements URLProvider.
					if (overwritableOnly) {
						if (isOverwritableStage(dataflowStageDefinition)) {
							sourcesinkNames.add(stageLabel);
						}
					} else {
						sourcesinkNames.add(stageLabel);
					}
				}
			}
		}
	}

	private boolean isOverwritableStage(
			DataflowStageDefinition dataflowStageDefinition)
			throws ValidationException {
		try {
			final StageMetadata stageMetadata = stageConfigurationManager
					.getStage(dataflowStageDefinition.getStageName());

			// The named class loader comes from the stage's car name in its metadata.
			final ClassLoader carClassLoader = classLoaderManager
					.getNamedClassLoader(stageMetadata.getCarName());

			// The stage's settings class is looked up by name, so the context class loader is
			// switched to the stage's named loader first. The previous loader is restored
			// afterwards.
			final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(carClassLoader);
			try {
			boolean isOverwritable = false;
			// A stage with no settings class name counts as not overwritable. Otherwise the class
			// must be assignable to URLProvider.
			if (stageMetadata.getSettingsClassname() != null){
				isOverwritable = URLProvider.class.isAssignableFrom(ClassUtils
						.getClass(stageMetadata.getSettingsClassname()));
			}
			return isOverwritable;
			} finally {
				Thread.currentThread().setContextClassLoader(previousClassLoader);
			}
		} catch (ClassNotFoundException e) {
			ValidationResults results = new ValidationResults();
			results.mergeResults(ValidationErrorType.Stage,
					dataflowStageDefinition.getLabel(),
					dataflowStageDefinition.getDataflowLabel(),
					Collections.singletonList(e.getMessage()));
			throw new ValidationException(results);
		}
	}
	
	private boolean isSubflowStage(String stageName){
		final StageMetadata stageMetadata = stageConfigurationManager
				.getStage(stageName);
		// A stage is a subflow when its metadata carries a dataflow id. A stage with no metadata
		// counts as not a subflow.
		return stageMetadata != null ? stageMetadata.getDataflowId() != null
				: false;
	}

    @Override
    public DataFlowDefinitionWithCheckedOutInfo loadDataFlow(final String dataFlowName, final String id, final boolean checkOut) throws DataflowConfigurationException {

        try {
            DataFlowDefinitionWithCheckedOutInfo dataFlowDefinitionWithCheckedOutInfo = new DataFlowDefinitionWithCheckedOutInfo();
            final String currentUser = getCurrentUser();
            // The lock holder is read before any check-out below, so it reflects the state before
            // this call.
            final String checkedOutUser = dataflowPersistenceManager.getCheckedOutUser(dataFlowName);
            final DataflowVersionDefinition dataflowVersionDefinition =
                    (DataflowVersionDefinition) versionConfigurationManager.getVersion(id);
            // A version of another dataflow is refused as not found, since permissions are checked on dataFlowName.
            if (dataflowVersionDefinition != null && !dataFlowName.equals(dataflowVersionDefinition.getName())) {
                throw new VersionConfigurationException("Version not found on the system");
            }

            // With check-out requested and WRITE permission, the caller gets an editable
            // definition and the lock when it is free or already theirs (names compared ignoring
            // case). Otherwise the result is read-only and locked by the holder.
            if (checkOut) {

                if (aclConfigurationManager.hasPermission(dataFlowName, "Platform.Dataflow", SpectrumPermission.WRITE.getMask())) {

                    dataFlowDefinitionWithCheckedOutInfo.setDataFlowVersionDefinition(dataflowVersionDefinition);

                    if (null == checkedOutUser || checkedOutUser.equalsIgnoreCase(currentUser)) {
                        dataFlowDefinitionWithCheckedOutInfo.setReadOnly(false);
                        dataFlowDefinitionWithCheckedOutInfo.setLocked(false);
                        dataflowPersistenceManager.checkOut(dataFlowName, currentUser);
                    } else {
                        dataFlowDefinitionWithCheckedOutInfo.setLocked(true);
                        dataFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
                        dataFlowDefinitionWithCheckedOutInfo.setReadOnly(true);
                    }

                } else if (aclConfigurationManager.hasPermission(dataFlowName, "Platform.Dataflow", SpectrumPermission.READ.getMask())) {
                    dataFlowDefinitionWithCheckedOutInfo.setDataFlowVersionDefinition(dataflowVersionDefinition);
                    dataFlowDefinitionWithCheckedOutInfo.setReadOnly(true);

                    if (checkedOutUser != null) {
                        dataFlowDefinitionWithCheckedOutInfo.setLocked(true);
                        dataFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
                    }
                }
            } else {


                // Without check-out, the result is always read-only. Without READ permission the
                // returned object carries no definition at all.
                if (aclConfigurationManager.hasPermission(dataFlowName, "Platform.Dataflow",
                        SpectrumPermission.READ.getMask())) {

                    dataFlowDefinitionWithCheckedOutInfo.setDataFlowVersionDefinition(dataflowVersionDefinition);
                    dataFlowDefinitionWithCheckedOutInfo.setReadOnly(true);

                    if (checkedOutUser != null) {
                        dataFlowDefinitionWithCheckedOutInfo.setLocked(true);
                        dataFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
                    }
                }
            }

            return dataFlowDefinitionWithCheckedOutInfo;
        } catch (VersionConfigurationException | PersistenceException | VersionPersistenceException e) {
            throw new DataflowConfigurationException(e.getMessage(),e);
        }
    }

    @Override
	public List<FlowListDescriptor> listDataflows(int limit, int page,
			String search, String orderBy, boolean ascending) {
		// Passes the paging, search and ordering arguments to persistence unchanged.
		return dataflowPersistenceManager.list(limit, page, search, orderBy, ascending);
	}

	@Override
	public long countAll() {
		// Counts every dataflow by passing null as the filter.
		return dataflowPersistenceManager.countAll(null);
	}

	private List<String> getExposedServiceForASubFlow(String versionId)
			throws FlowConfigurationException {
		// The version id is resolved to its dataflow name before the dependency search runs.
		DataflowVersionDefinition dataflowVersionDefinition = getDataflowVersionDefinitionForVersionId(versionId);
		String dataFlowName = dataflowVersionDefinition.getName();
		return getConnectedFlows(dataFlowName);
	}

	List<String> getConnectedFlows(String name)
			throws FlowConfigurationException {
		List<String> flows = new ArrayList<>();
		getConnectedAndEnabledServicesForFlows(flows, name);
		return flows;
	}

	void getConnectedAndEnabledServicesForFlows(List<String> flows, String name)
			throws FlowConfigurationException {

		// Keeps only connected flows that are exposed DataflowDescriptors of type Service. Only
		// those are searched further, so a service reached through a non-service flow is not
		// found.
		List<String> connectedToFlow = flowConfigurationManager
				.listConnectedFlows(name)
				.stream()
				.filter(flow -> flow.isExposed()
						&& flow instanceof DataflowDescriptor
						&& ((DataflowDescriptor) flow).getType() == DataflowType.Service)
				.map(FlowDescriptor::getName).collect(Collectors.toList());
		// The result list doubles as the visited list, which stops cycles. Example: B uses A and C
		// uses B, with both exposed services, gives [B, C] for A.
		for (String currentFlow : connectedToFlow) {
			if (!flows.contains(currentFlow)) {
				flows.add(currentFlow);
				getConnectedAndEnabledServicesForFlows(flows, currentFlow);
			}
		}
	}

	private DataflowVersionDefinition getDataflowVersionDefinitionForVersionId(
			String versionId) {
		return (DataflowVersionDefinition) dataflowPersistenceManager
				.loadVersion(versionId);
	}
}
