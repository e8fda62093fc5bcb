/*
 * Stores and manages process flow definitions. It covers creation, update, deletion, check-out and
 * check-in locking, exposure of versions, and XML import and export, and it keeps an in-memory
 * registry of activity metadata. Storage goes to the process flow and activity persistence
 * managers, permission entries to the ACL manager, and exposure state to the exposure manager. A
 * flow created through addDefinition starts out checked out to its creator. updateDefinition then
 * succeeds only for the user who holds that checkout, and checkIn releases it. The
 * activityMetadatas map is shared by register, unregister, getActivity and getActivities; register
 * also rewrites the stored flows that use an activity.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.Marshaller;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.Validator;
import com.pb.spectrum.platform.server.config.api.activity.ActivityTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.notification.Notification;
import com.pb.spectrum.platform.server.config.api.notification.NotificationConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityTypeInfo;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessflowOptions;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.api.versioning.VersionDescriptor;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;
import com.pb.spectrum.platform.server.config.core.notification.NotificationConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDefinitionWithCheckedOutInfo;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowExistsException;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ImportProcessFlowUnmarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowMarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowOptionsMarshaller;
import com.pb.spectrum.platform.server.config.core.processflow.impl.marshal.ProcessFlowUnmarshaller;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.activity.ActivityPersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ProcessFlowPersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.versioning.VersionPersistenceException;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;

/**
 * Process flow configuration Provider implementation
 */
public class ProcessFlowConfigurationManagerImpl implements ProcessFlowConfigurationManager {
	private static final Logger logger = LoggerFactory.getLogger(ProcessFlowConfigurationManagerImpl.class);

    /**
     * Passed as the audit objectType on every audited method here, so audit entries for process
     * flows share one object type.
     */
    private static final String OBJECT_TYPE = "ProcessFlow";
    /**
     * Activity type compared with ActivityMetadata.getType() in register and unregister; only
     * activities of this type get a dataflow version relationship kept in the activity persistence
     * manager.
     */
    private static final String JOB_TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";

	private ProcessFlowPersistenceManager processFlowPersistenceManager;
	private ActivityPersistenceManager activityPersistenceManager;
	private AclConfigurationManager aclConfigurationManager;
	private NotificationConfigurationManager notificationConfigurationProvider;
	private JobConfigurationManager jobConfigurationManager;
	private ExposureConfigurationManager exposureConfigurationManager;
	private MetadataPersisterProvider metadataPersisterProvider;
	private ImportProcessFlowUnmarshaller importProcessFlowUnmarshaller;
	private ProcessFlowUnmarshaller processFlowUnmarshaller;
	private Validator validator;
	private VersionConfigurationManager versionConfigurationManager;
	/**
	 * Registry keyed by getKey(name, type); the setter stores the given map itself, and register
	 * and unregister then put into and remove from that same object, so the injected map must be
	 * mutable.
	 */
	private Map<String, ActivityMetadata> activityMetadatas;

    /**
     * Each collaborator set here is used without a null check, so it must be set before any method
     * that calls it.
     */
    public void setProcessFlowPersistenceManager(ProcessFlowPersistenceManager processFlowPersistenceManager) {
        this.processFlowPersistenceManager = processFlowPersistenceManager;
    }

    public void setActivityPersistenceManager(ActivityPersistenceManager activityPersistenceManager) {
        this.activityPersistenceManager = activityPersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    public void setNotificationConfigurationManager(NotificationConfigurationManager notificationConfigurationProvider) {
		this.notificationConfigurationProvider = notificationConfigurationProvider;
	}
	
	public void setJobConfigurationManager(JobConfigurationManager jobConfigurationManager) {
		this.jobConfigurationManager = jobConfigurationManager;
	}

	public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager) {
		this.exposureConfigurationManager = exposureConfigurationManager;
	}

    public void setProcessFlowUnmarshaller(ProcessFlowUnmarshaller processFlowUnmarshaller) {
        this.processFlowUnmarshaller = processFlowUnmarshaller;
    }
    
	public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
		this.metadataPersisterProvider = metadataPersisterProvider;
	}

	public void setImportProcessFlowUnmarshaller(ImportProcessFlowUnmarshaller importProcessFlowUnmarshaller) {
		this.importProcessFlowUnmarshaller = importProcessFlowUnmarshaller;
	}
	
	public void setVersionConfigurationManager(VersionConfigurationManager versionConfigurationManager) {
		this.versionConfigurationManager = versionConfigurationManager;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

    public void setActivityMetadatas(Map<String, ActivityMetadata> activityMetadatas) {
        this.activityMetadatas = activityMetadatas;
    }

	/**
	 * Registers the two ACL types that add() and delete() create and remove entries under; the
	 * numeric arguments are passed to registerType as they are.
	 */
	@SystemMethod
	public void start() {
		aclConfigurationManager.registerType("Platform.ProcessFlow", 
				47, 
				true);
		aclConfigurationManager.registerType("Platform.ProcessFlowExpose",
				2, 
				true);
	}

	/**
	 * Permission is checked on the definition's name. The creator and modifier are set to the same
	 * user and the same Date instance, then add() saves the flow and checks it out to that user. A
	 * flow created here therefore stays locked to its creator until checkIn.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'CREATE')") 
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#processDefinition.name", objectType = OBJECT_TYPE, tags = {"Configuration", "ProcessFlow"})
	public void addDefinition(ProcessFlowVersionDefinition processDefinition) throws ProcessFlowConfigurationException {
		if (null == processDefinition) {
			throw new ProcessFlowConfigurationException("Cannot create a null process");
		}
		
		// Assign a fresh id when none is given
		if (null == processDefinition.getId()) {
			processDefinition.setId(UUID.randomUUID().toString());
		}
		
		// With no logged-in user the name "system" is used, both for the audit fields and as the
		// checkout holder passed to add().
		String user = getCurrentUser();
		if (null == user) {
			user = "system";
		}
		
		Date date = new Date();
		processDefinition.setCreatedBy(user);
		processDefinition.setCreatedDate(date);
		processDefinition.setLastModifiedBy(user);
		processDefinition.setLastModifiedDate(date);
		add(processDefinition, user);
	}
	
	/**
	 * Deleting a flow that does not exist is not an error; delete() only logs it at debug level.
	 */
	@Override	
	@Transactional
	@PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'DELETE')") 
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#processId", objectType = OBJECT_TYPE, tags = {"Configuration", "ProcessFlow"})
	public void deleteDefinition(String processId) throws ProcessFlowConfigurationException {
		delete(processId);
	}
	
	/**
	 * Loads the current definition for the given key; the private import path passes the flow's
	 * name here.
	 */
	@PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'READ')")
	@Override
	public ProcessFlowVersionDefinition getDefinition(String processId) {
		return processFlowPersistenceManager.loadCurrent(processId);
	}

	/**
	 * Always requires a checkout, so the caller must be the user currently holding the flow, or
	 * updateProcessFlow throws.
	 */
	@Override
	@Transactional
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#processFlowVersionDefinition.name", objectType = OBJECT_TYPE, tags = {"Configuration", "ProcessFlow"})
	public void updateDefinition(ProcessFlowVersionDefinition processFlowVersionDefinition) throws ProcessFlowConfigurationException{
		updateProcessFlow(processFlowVersionDefinition, true);
	}

	/**
	 * The post-filter drops every descriptor whose name the caller may not read, so the list can
	 * be shorter than what the persistence manager returns.
	 */
	@Override
	@PostFilter("hasPermission(filterObject.name, 'Platform.ProcessFlow', 'READ')")
	public List<ProcessFlowDescriptor> listConnectedProcessFlows(String activityName) {
		return processFlowPersistenceManager.listConnectedDescriptors(activityName);
	}

	@Override
	@PostFilter("hasPermission(filterObject.name, 'Platform.ProcessFlow', 'READ')")
	public List<ProcessFlowDescriptor> listAllDescriptors() {
		return processFlowPersistenceManager.listDescriptors();
	}
    
	/**
	 * Returns only the ids of connected flows whose unexpose failed; an empty list means every
	 * connected flow was unexposed.
	 */
	@Override
    @Transactional
	public List<String> unpublishConnectedProcessFlows(String activityName) {
		List<String> problemPFs = new ArrayList<>();
		List<ProcessFlowDescriptor> descriptors = unpublishConnectedProcessFlowsReturnDescriptors(activityName);
		for (ProcessFlowDescriptor descriptor : descriptors) {
			problemPFs.add(descriptor.getId());
		}
		return problemPFs;
	}
	
	/**
	 * Each connected flow is unexposed on its own. A failure is logged at debug level and
	 * collected, and the loop goes on, so one failing flow does not stop the rest.
	 */
	@Override
	public List<ProcessFlowDescriptor> unpublishConnectedProcessFlowsReturnDescriptors(String activityName) {
        List<ProcessFlowDescriptor> connectedPFs = listConnectedProcessFlows(activityName);
        List<ProcessFlowDescriptor> problemsPFs = new ArrayList<ProcessFlowDescriptor>();
        
        for (ProcessFlowDescriptor connectedPF : connectedPFs) {
            try {
                unexpose(connectedPF.getId());
            } catch (Exception e) {
            	problemsPFs.add(connectedPF);
            	logger.debug("Exception unpublishing process flow " + connectedPF.getId(), e);
            }
        }
        return problemsPFs;
	}

	/**
	 * Builds an XML options document listing the concrete input and output locations of each
	 * activity, keyed by activity label. Returns an empty string when no current definition
	 * exists, and wraps any failure in ProcessFlowConfigurationException.
	 */
	@Override
	public String getProcessFlowOptions(String processFlow) throws ProcessFlowConfigurationException {
		try {		
			ProcessFlowVersionDefinition processFlowVersionDefinition = processFlowPersistenceManager.loadCurrent(processFlow);
			if (processFlowVersionDefinition == null) {
				return "";
			}
			ProcessflowOptions options = new ProcessflowOptions();
			
			
			
			for (ProcessFlowActivityDefinition activityDef : processFlowVersionDefinition.getActivities()) {
				// Fresh lists per activity, so locations of one activity never leak into the
				// options of another.
				List<ActivityInterfaceLocation> inputs = new ArrayList<>();
				List<ActivityInterfaceLocation> outputs = new ArrayList<>();
				
				// This is the secondary location in case one was not set in the workflow already
				Map<String, StageStreamLocation> streamLocations = convert(jobConfigurationManager.getJobStreams(activityDef.getActivityName()));
				
				
				if (activityDef.getInputs() != null) {
					for (ActivityInterfaceLocation loc : activityDef.getInputs()) {
						if (loc instanceof ConcreteActivityLocation) {
							// If this input has not been connected, we need to populate it on the fly
							if (loc.getLocation() == null) {
								// The location name is matched against stage names, since
								// convert() keys the map by stage name. For example, an
								// unconnected input named "In" and a job stream with stage "In"
								// and URL u give a location with id "In" and url u. The location
								// object is changed in place on the loaded definition, and this
								// method never saves it.
								StageStreamLocation matchingLocation = streamLocations.get(loc.getName());
								if (matchingLocation != null) {
									StreamDataSourceLocation streamLocation = new StreamDataSourceLocation();
									streamLocation.setLocationId(matchingLocation.getStageName());
									streamLocation.setUrl(matchingLocation.getStreamURL());
									((ConcreteActivityLocation) loc).setLocation(streamLocation);
								}
							}
							// Only ConcreteActivityLocation entries are reported, and they are
							// added even when no stream matched, so their location can still be
							// null.
							inputs.add(loc);
						}
					}
					
					for (ActivityInterfaceLocation loc : activityDef.getOutputs()) {
						if (loc instanceof ConcreteActivityLocation) {
							
							if (loc.getLocation() == null) {
								StageStreamLocation matchingLocation = streamLocations.get(loc.getName());
								if (matchingLocation != null) {
									StreamDataSourceLocation streamLocation = new StreamDataSourceLocation();
									streamLocation.setLocationId(matchingLocation.getStageName());
									streamLocation.setUrl(matchingLocation.getStreamURL());
									((ConcreteActivityLocation) loc).setLocation(streamLocation);
								}
							}	
							
							outputs.add(loc);
						}
					}
				}
	
				// Activities with no concrete locations are left out. Otherwise both setters run,
				// so an activity with only inputs still gets an empty output list.
				if ((inputs.size() > 0) || (outputs.size() > 0)) {
					options.setInputs(activityDef.getLabel(), inputs);
					options.setOutputs(activityDef.getLabel(), outputs);
				}
			}
			
			ProcessFlowOptionsMarshaller marshaller = new ProcessFlowOptionsMarshaller();
			// A new empty DOM document; the marshaller fills it and XMLUtil serialises it to the
			// returned string.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			marshaller.marshall(options, document);
			
			return XMLUtil.asXML(document);
		} catch (Exception e) {
			throw new ProcessFlowConfigurationException(e);
		}
	}
	
	/**
	 * The flag says whether this particular version is exposed, and exportProcessFlow then also
	 * checks that the flow entity is exposed before writing it.
	 */
	@Override
    @Transactional
	public String exportProcessFlowByVersionId(String versionId) throws ProcessFlowConfigurationException {
		ProcessFlowVersionDefinition processFlowVersionDefinition = (ProcessFlowVersionDefinition) processFlowPersistenceManager.loadVersion(versionId);
		boolean exposed = processFlowPersistenceManager.isVersionExposed(versionId);
		return exportProcessFlow(processFlowVersionDefinition, exposed);
	}

	/**
	 * Rejects a null flow or a blank name before any work. A null exposed value fails when unboxed
	 * inside the try, and that failure is wrapped like any other.
	 */
	@Transactional
	public String exportProcessFlow(ProcessFlowVersionDefinition processFlow, Boolean exposed) throws ProcessFlowConfigurationException {
		if (null == processFlow) {
			throw new ProcessFlowConfigurationException("null process flow passed in.");
		}
		if ((processFlow.getName() == null) ||  (processFlow.getName().trim().length() == 0)) {
			throw new ProcessFlowConfigurationException("Process Flow must have a valid name before exporting.");
		}

		try {
			if (exposed) {
				if (exposureConfigurationManager.isEntityExposed(processFlow.getEntityId(), EntityType.ProcessFlow) == false) {
					throw new ProcessFlowConfigurationException("Process Flow is not exposed");
				}
			}
			ImportedProcessflow importedProcessflow = new ImportedProcessflow();
			importedProcessflow.setExposed(exposed);
			importedProcessflow.setProcessFlow(processFlow);
			
			Marshaller<ImportedProcessflow> pflowMarshaller = new ProcessFlowMarshaller();
			Document document = XMLUtil.createDocument();
			
			pflowMarshaller.marshall(importedProcessflow,  document);

			// The output starts with an XML comment holding the export time, the current user and
			// the local host name; a failed host name lookup is wrapped in
			// ProcessFlowConfigurationException.
			return "<!--Exported " + new Date() + " by " + getCurrentUser() + " from " + InetAddress.getLocalHost().getHostName() + "-->" + XMLUtil.asXML(document);
		} catch (Exception e) {
			throw new ProcessFlowConfigurationException(e);
		}
	}
	
	/**
	 * Parses the string, unmarshals it into an imported flow and hands it to the private import. A
	 * ProcessFlowConfigurationException is rethrown unchanged so its message is not nested;
	 * anything else is wrapped.
	 */
	@Override
	public ProcessFlowVersionDefinition importProcessFlow(String processFlowXML, boolean updateIfExists) throws ProcessFlowConfigurationException {
		try {			
			Document document = XMLUtil.createDocument(new StringReader(processFlowXML));

		    ImportedProcessflow importedProcessflow = importProcessFlowUnmarshaller.unmarshall(document);

		    return importProcessFlow(importedProcessflow, updateIfExists);
		} catch (ProcessFlowConfigurationException e) {
			throw e;
		} catch(Exception e) {
			throw new ProcessFlowConfigurationException(e);
		}
	}
	
	/**
	 * Defaults to replacing an existing flow of the same name.
	 */
	@Override
	public ProcessFlowVersionDefinition importProcessFlow(String processFlowXML) throws ProcessFlowConfigurationException {
		return importProcessFlow(processFlowXML, true);
	}	

	/**
	 * The flow must exist by name, and the caller's id is replaced with the stored one. Creation
	 * fields come from the stored descriptor. When requiresCheckout is true, the checkout holder
	 * must equal the current user: a flow held by "alice" and updated by "bob" fails with
	 * "currently checked out to alice". After saving, the checkout goes back to the current user
	 * only in that case.
	 */
	@Transactional
	@PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'WRITE')")
	void updateProcessFlow(ProcessFlowVersionDefinition processDefinition, boolean requiresCheckout) throws ProcessFlowConfigurationException {
		if (null == processDefinition) {
			throw new ProcessFlowConfigurationException("Cannot update a null process");
		}
		if (!processFlowPersistenceManager.exists(processDefinition.getName())) {
			throw new ProcessFlowConfigurationException("Process Flow does not exist. Update failed: " + processDefinition.getName());
		}
		ProcessFlowDescriptor processFlowDescriptor = processFlowPersistenceManager.loadCurrentDescriptor(processDefinition.getName());
		processDefinition.setId(processFlowDescriptor.getId());
		String currentUser = getCurrentUser();
		if (requiresCheckout) {
			String checkedOutUser = processFlowPersistenceManager.getCheckedOutUser(processDefinition.getName());
			if (checkedOutUser == null) {
				throw new ProcessFlowConfigurationException("Process flow is not checked out. Check-in failed.");
			} else if (!checkedOutUser.equals(currentUser)) {
				throw new ProcessFlowConfigurationException("Process flow currently checked out to " + checkedOutUser);
			} 
		}

		processDefinition.setCreatedBy(processFlowDescriptor.getCreatedBy());
		processDefinition.setCreatedDate(processFlowDescriptor.getCreatedDate());
		processDefinition.setLastModifiedBy(currentUser);
		processDefinition.setLastModifiedDate(new Date());
		persistProcessFlow(processDefinition, requiresCheckout ? currentUser : null);
	}


	/**
	 * Used when activity metadata changes. It checks neither existence nor checkout, and
	 * re-applies whatever checkout holder is stored, so a lock held by another user survives the
	 * save.
	 */
	@Transactional
	@PreAuthorize("hasPermission(#processDefinition.name, 'Platform.ProcessFlow', 'WRITE')")
	void updateProcessFlowDefinition(ProcessFlowVersionDefinition processDefinition) throws ProcessFlowConfigurationException {
		if (null == processDefinition) {
			throw new ProcessFlowConfigurationException("Cannot update a null process");
		}
		String currentUser = getCurrentUser();
		ProcessFlowDescriptor persistentDefinition = processFlowPersistenceManager.loadCurrentDescriptor(processDefinition.getName());
		processDefinition.setCreatedBy(persistentDefinition.getCreatedBy());
		processDefinition.setCreatedDate(persistentDefinition.getCreatedDate());
		processDefinition.setLastModifiedBy(currentUser);
		processDefinition.setLastModifiedDate(new Date());

		String checkOutUser = processFlowPersistenceManager.getCheckedOutUser(processDefinition.getName());
		persistProcessFlow(processDefinition, checkOutUser);
	}
	
	/**
	 * loadCurrent is tried at most twice (MAX_RETRIES is 2): if the first attempt returns null,
	 * one more is made, then the method throws. On success the current user is recorded as the
	 * checkout holder.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'WRITE') || hasPermission(#processId, 'Platform.ProcessFlowExpose', 'WRITE')")
	public ProcessFlowVersionDefinition checkOut(String processId) throws ProcessFlowConfigurationException {
		final int MAX_RETRIES = 2;
		
		ProcessFlowVersionDefinition processFlow = null;
		int retries = 0;

		while ((processFlow == null) && (retries < MAX_RETRIES)) {
			processFlow = processFlowPersistenceManager.loadCurrent(processId);
			retries++;
		}

		if (processFlow == null) {
			throw new ProcessFlowConfigurationException("Unable to checkout process flow " + processId);
		}
		
		String currentUser = getCurrentUser();
		processFlowPersistenceManager.checkOut(processId, currentUser);
		if (logger.isTraceEnabled()) {
			logger.trace("Process flow " + processFlow.getId() + " checked out by " + currentUser);
		}
		return processFlow;
	}

	/**
	 * A missing login counts as "system", matching addDefinition. So a flow created without a
	 * login can be checked in without one. The holder must be present and equal the current user,
	 * or check-in fails.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#processId, 'Platform.ProcessFlow', 'WRITE') || hasPermission(#processId, 'Platform.ProcessFlowExpose', 'WRITE')")
	public void checkIn(String processId) throws ProcessFlowConfigurationException {		
		String currentUser = getCurrentUser() != null ? getCurrentUser() : "system";		
		String checkedOutUser = processFlowPersistenceManager.getCheckedOutUser(processId);
		if (checkedOutUser != null) {
			if (!checkedOutUser.equals(currentUser)) {
				throw new ProcessFlowConfigurationException("Process flow currently checked out to " + checkedOutUser);
			}
		} else {
			throw new ProcessFlowConfigurationException("Process flow is not checked out. Check-in failed.");
		}
		processFlowPersistenceManager.checkIn(processId, false);
		if (logger.isTraceEnabled()) {
			logger.trace("Process flow " + processId + " checked in by " + currentUser);
		}
	}
	
	/**
	 * Passes true to the persistence checkIn and skips the holder check that checkIn does, so it
	 * releases a lock held by anyone; the warning records who did it.
	 */
	@Override
	@Transactional
	@SystemMethod
	public void forceCheckIn(String processId) throws ProcessFlowConfigurationException {		
		processFlowPersistenceManager.checkIn(processId, true);
		String currentUser = getCurrentUser();		
		logger.warn("Processflow " + processId + " was forcefully checked in by " + currentUser);
	}
	
	/**
	 * A null id throws IllegalArgumentException before the try, so it is not wrapped. The expose
	 * permission is checked by hand on the loaded version's name. The AccessDeniedException is
	 * thrown inside the try, so callers receive it wrapped in ProcessFlowConfigurationException.
	 */
	@Override
	@Transactional
	public ValidationResults expose(String versionId) throws ProcessFlowConfigurationException {
		if (versionId == null) {
			throw new IllegalArgumentException("versionId cannot be null");
		}
		try {
			ProcessFlowVersionDefinition processFlowVersionDefinition = (ProcessFlowVersionDefinition) processFlowPersistenceManager.loadVersion(versionId);
			
			//Security check
			if (!aclConfigurationManager.hasPermission(processFlowVersionDefinition.getName(), "Platform.ProcessFlowExpose", SpectrumPermission.WRITE.getMask())) {
				throw new AccessDeniedException("Unauthorized access");
			}
			return doExpose(versionId, processFlowVersionDefinition.getName(), processFlowVersionDefinition);
			
		} catch (Exception e) {
			throw new ProcessFlowConfigurationException(e);
		}
	}

	/**
	 * Exposure changes only when validation succeeds; failed results come back to the caller
	 * without an exception. If the flow is already exposed, its entity is unexposed first, so
	 * exposing a new version replaces the old one.
	 */
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event = "Expose", exceptionConvertsToError = true, objectId = "#processFlowId", objectType = OBJECT_TYPE, tags = {"Configuration", "ProcessFlow"})
	private ValidationResults doExpose(String versionId, String processFlowId, ProcessFlowVersionDefinition processFlowVersionDefinition)
			throws Exception {
		ValidationResults results = validateDefinition(processFlowVersionDefinition);
		if (results.isSuccess()) {
			boolean isEntityExposed = isProcessFlowExposed(processFlowId);
			if (isEntityExposed) {
				//unexpose current definition
				unexpose(processFlowVersionDefinition.getEntityId());
			}
			processFlowPersistenceManager.expose(versionId);
		}
		return results;
	}

	/**
	 * Asks the exposure manager about the flow entity and wraps its exception type into this
	 * manager's.
	 */
	@Override
	public boolean isProcessFlowExposed (String processFlowId) throws ProcessFlowConfigurationException {
		try {
			return exposureConfigurationManager.isEntityExposed(processFlowId, EntityType.ProcessFlow);
		} catch (ExposureConfigurationException e) {
			throw new ProcessFlowConfigurationException(e);
		}
	}
	
	/**
	 * A null id throws IllegalArgumentException; otherwise the exposure manager removes the
	 * exposure and its failures are wrapped.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(#processEntityId, 'Platform.ProcessFlowExpose', 'WRITE')")
	@Audit(module="Platform", level=AuditLogger.Level.INFO, event = "Unexpose", exceptionConvertsToError = true, objectId = "#processEntityId", objectType = OBJECT_TYPE, tags = {"Configuration", "ProcessFlow"})
	public void unexpose(String processEntityId) throws ProcessFlowConfigurationException {
		if (processEntityId == null) {
			throw new IllegalArgumentException("processId cannot be null");
		}
		
		try {
			exposureConfigurationManager.unexpose(processEntityId, EntityType.ProcessFlow);
		} catch (ExposureConfigurationException e) {
			throw new ProcessFlowConfigurationException(e);
		}
		return;
	}
	
	/**
	 * A read-only view of the live registry values, so later register and unregister calls show
	 * through it.
	 */
	@Override
	public Collection<ActivityMetadata> getActivities() {
		return Collections.unmodifiableCollection(activityMetadatas.values());
	}
	
	/**
	 * @param id - id of the process flow's descriptor
	 * @return the loaded descriptor
	 */
	@Override
	public ProcessFlowDescriptor getProcessFlowDescriptor(String id) {
		return processFlowPersistenceManager.getProcessFlowDescriptorById(id);
	}
	
	/**
	 * @param name - name of the process flow's descriptor
	 * @return the loaded descriptor
	 */
	@Override
	public ProcessFlowDescriptor getProcessFlowDescriptorByName(String name) {
		return processFlowPersistenceManager.getProcessFlowDescriptorByName(name);
	}
	
	/**
	 * Looks up with the same key scheme as register, so the type must match as well as the name.
	 */
	@Override
	public ActivityMetadata getActivity(String name, String type) {
		return activityMetadatas.get(getKey(name, type));
	}

	/**
	 * Import the process flow
	 * 
	 * @param importedProcessflow
	 * 
	 * @param updateIfExists False - Add process flow if it does not already exist. Error if it does exist.
	 * 				   True  - Add process flow whether or not it exists. If it does exist, back it up before update. 
	 * @return the updated process flow
	 * @throws ProcessFlowConfigurationException
	 */
	private ProcessFlowVersionDefinition importProcessFlow(ImportedProcessflow importedProcessflow, boolean updateIfExists) throws ProcessFlowConfigurationException {
		// With updateIfExists false, an existing name is rejected before anything is written.
		if (!updateIfExists) {					// Simple add
			if (processFlowExists(importedProcessflow.getName())) {
				throw new ProcessFlowConfigurationException("Process flow already exists.");
			}
		}
		
		// The current definition is saved as a version named "Backed up <date>" before the import
		// overwrites it. updateProcessFlow is then called without a checkout requirement, so the
		// import works even while another user holds the flow.
		if (processFlowExists(importedProcessflow.getName()) && updateIfExists) {		// Backup existing flow
			ProcessFlowVersionDefinition processFlowVersionDefinition = getDefinition(importedProcessflow.getName());
			processFlowVersionDefinition.setCreatedDate(new Date());
			commit(processFlowVersionDefinition, "Backed up " + new Date(), "Backup existing Process Flow due to import");
			updateProcessFlow(importedProcessflow.getProcessFlow(), false);   // Update Process Flow
			
		} else {																   // Process flow does not exist so add it and check it in
			// addDefinition checks the new flow out to the importing user, and the immediate
			// checkIn releases that lock.
			addDefinition(importedProcessflow.getProcessFlow());
			checkIn(importedProcessflow.getName());
		}
				
		// Exposes only when the imported data says exposed and the flow is not already exposed. It
		// commits the imported definition as a new version and exposes that version's id, so the
		// exposed version matches the imported content.
		boolean expose = importedProcessflow.isExposed() && !isProcessFlowExposed(importedProcessflow.getName());
		if (expose) {
			importedProcessflow.getProcessFlow().setCreatedDate(new Date());
			String versionId = commit(importedProcessflow.getProcessFlow(),  "Imported " + new Date(), "Process Flow imported and exposed");
			expose(versionId);				
		}
		return importedProcessflow.getProcessFlow();
	}

	/**
	 * When isUpdate is true, stored flows using the activity are rewritten first. The activity
	 * type is then saved, and for job activities the dataflow version relationship is removed and
	 * re-added so only the current job version is linked. Metadata persisters are notified, and
	 * the registry entry for the same key is replaced.
	 */
	@Override
	@Transactional
	public void register(ActivityMetadata metadata, boolean isUpdate) throws ProcessFlowConfigurationException {
		if (isUpdate) {
			updateProcessFlowActivities(metadata);
		}
		logger.debug("Adding persistent activity: {}", metadata.getName());
		final ActivityTypeDefinition activityTypeDefinition = new ActivityTypeDefinition(metadata.getName());
		activityPersistenceManager.save(activityTypeDefinition);

		if (JOB_TYPE.equals(metadata.getType())) {
			activityPersistenceManager.removeRelationshipActivityDataflowVersion(metadata.getName());
			activityPersistenceManager.addRelationshipActivityDataflowVersion(metadata.getName(), metadata.getJobVersionId());
		}

		callAllPersisters(activityTypeDefinition);
		activityMetadatas.put(getKey(metadata.getName(), metadata.getType()), metadata);
	}

	/**
	 * When deleted is true the persistent activity is removed. Otherwise only a job activity loses
	 * its dataflow version relationship. In both cases the registry entry is dropped.
	 */
	@Override
	@Transactional
	public void unregister(ActivityMetadata metadata, boolean deleted) {
		if (deleted) {
			logger.debug("Removing persistent activity: {}", metadata.getName());
			activityPersistenceManager.delete(metadata.getName());
		} else if (JOB_TYPE.equals(metadata.getType())) {
			activityPersistenceManager.removeRelationshipActivityDataflowVersion(metadata.getName());
		}
		activityMetadatas.remove(getKey(metadata.getName(), metadata.getType()));
	}
	
	/**
	 * Every stored version connected to the activity name gets its locations rebuilt and is saved
	 * through updateProcessFlowDefinition, which keeps any existing checkout holder.
	 */
	@Transactional
	void updateProcessFlowActivities(ActivityMetadata metadata) throws ProcessFlowConfigurationException {
		List<ProcessFlowVersionDefinition> listVersions = processFlowPersistenceManager.listConnected(metadata.getName());
		for (ProcessFlowVersionDefinition processFlowVersionDefinition : listVersions) {
				updateProcessFlowActivity(processFlowVersionDefinition, metadata);
				updateProcessFlowDefinition(processFlowVersionDefinition);
		}
	}

	/**
	 * Gets all persisters for ActivityTypeInfo with the "*" selector and hands each the same info
	 * object built from the saved definition's id and name.
	 */
	@SystemMethod
	private void callAllPersisters(final ActivityTypeDefinition activityTypeDefinition) {
		List<MetadataPersister<ActivityTypeInfo>> metadataPersisters = metadataPersisterProvider
				.getMetadataPersisters(ActivityTypeInfo.class, "*");

		final ActivityTypeInfo activityTypeInfo = new ActivityTypeInfo(activityTypeDefinition.getId(),
				activityTypeDefinition.getName());
		metadataPersisters.forEach(persister -> persister.persist(activityTypeInfo));
	}

	/**
	 * Matches activities by activity name, and only those get their inputs and outputs rebuilt
	 * from the new interface.
	 */
	private void updateProcessFlowActivity(ProcessFlowVersionDefinition pflowDefinition, ActivityMetadata metadata) {

        		
		for (ProcessFlowActivityDefinition activityDef : pflowDefinition.getActivities()) {
			if (activityDef.getActivityName().equals(metadata.getName())) {
				activityDef.setInputs(getUpdatedActivityLocations(metadata.getActivityInterface().getInputs(), activityDef.getInputs()));
				activityDef.setOutputs(getUpdatedActivityLocations(metadata.getActivityInterface().getOutputs(), activityDef.getOutputs()));
			}
		}
	}
	
	/**
	 * Rebuilds the location array in the order given by the metadata. Existing locations with a
	 * matching name are kept, so their connections survive; new names get an empty
	 * ConcreteActivityLocation; names absent from the metadata are dropped. For example, current
	 * [A, B] with metadata [B, C] gives [existing B, new C]. Collectors.toMap throws
	 * IllegalStateException if two current locations share a name.
	 */
	private ActivityInterfaceLocation[] getUpdatedActivityLocations(List<ActivityLocationMetadata> currentMetadata, ActivityInterfaceLocation[] currentLocations) {
		Map<String, ActivityInterfaceLocation> locationMap = 
				Arrays.stream(currentLocations).collect(Collectors.toMap(ActivityInterfaceLocation::getName, location -> location));
		
		List<ActivityInterfaceLocation> newLocations = new ArrayList<ActivityInterfaceLocation>();
		
		for (ActivityLocationMetadata locationMetadata : currentMetadata) {
			if (locationMap.containsKey(locationMetadata.getName())) {
				newLocations.add(locationMap.get(locationMetadata.getName()));
			} else {
				ConcreteActivityLocation newLoc = new ConcreteActivityLocation();
				newLoc.setName(locationMetadata.getName());
				newLocations.add(newLoc);
			}
		}
		return newLocations.toArray(new ActivityInterfaceLocation[newLocations.size()]);
	}

	/**
	 * Synchronised so that concurrent adds through this object cannot both pass the existence
	 * check before saving. After the save, ACEs are created under both process flow types, keyed
	 * by name.
	 */
	private synchronized void add(ProcessFlowVersionDefinition processDefinition, String checkOutUser) throws ProcessFlowConfigurationException {
		if (processFlowExists(processDefinition.getName())) {
			throw new ProcessFlowExistsException(processDefinition.getName());
		}

		persistProcessFlow(processDefinition, checkOutUser);
		aclConfigurationManager.createAce("Platform.ProcessFlow", processDefinition.getName());
		aclConfigurationManager.createAce("Platform.ProcessFlowExpose", processDefinition.getName());
	}

	/**
	 * Saves the definition as current, then records the checkout only when a user is given; a null
	 * user leaves the checkout state to the persistence manager.
	 */
	private void persistProcessFlow(
			ProcessFlowVersionDefinition processFlowVersionDefinition, String checkOutUser) {
		processFlowPersistenceManager.saveCurrent(processFlowVersionDefinition);
		if (checkOutUser != null) {
			processFlowPersistenceManager.checkOut(processFlowVersionDefinition.getName(), checkOutUser);
		}
	}

	/**
	 * A missing flow is only logged. Otherwise the flow is checked out to the caller before
	 * removal, and its process flow ACE is deleted. It is unexposed before its expose ACE is
	 * deleted.
	 */
	private void delete(String processId) throws ProcessFlowConfigurationException {
		ProcessFlowVersionDefinition deletedDefinition = processFlowPersistenceManager.loadCurrent(processId);
		if (deletedDefinition == null) {
			if (logger.isDebugEnabled()) logger.debug("Process Flow " + processId + " not found.");
		} else {
			processFlowPersistenceManager.checkOut(processId, getCurrentUser());
			processFlowPersistenceManager.remove(processId);
			aclConfigurationManager.deleteAce("Platform.ProcessFlow", processId);
			unexpose(processId);
			aclConfigurationManager.deleteAce("Platform.ProcessFlowExpose", processId);
		}
	}

	@Override
	public boolean processFlowExists(String processId) {
		return processFlowPersistenceManager.exists(processId);
	}
	
	/**
	 * Each template parameter maps to an upper-case token, so the preview shows where each runtime
	 * value would appear.
	 */
	@Override
	public Notification previewNotification(NotificationDefinition notificationDefinition) throws NotificationConfigurationException{
		Map<String, String> parameters = new HashMap<>();
		parameters.put("processFlowId", "PROCESS_FLOW_ID");
		parameters.put("processFlowName", "PROCESS_FLOW_NAME");
		parameters.put("username", "USERNAME");
		parameters.put("status", "STATUS");
		parameters.put("startTime", "START_TIME");
		parameters.put("endTime", "END_TIME");
		parameters.put("comments", "COMMENTS");
		parameters.put("activities","ACTIVITIES");
		return notificationConfigurationProvider.previewNotification(notificationDefinition.getSubjectTemplate(), notificationDefinition.getMessageTemplate(), notificationDefinition.getDestinations(), parameters);
	}
	
	/**
	 * Only a null version is rejected; any other version is accepted without further action.
	 */
	@Override
	public void addVersion(Version version) throws ProcessFlowConfigurationException {
		if (version == null) {
			throw new ProcessFlowConfigurationException("Cannot update a null versions");
		}
	}
	
	/**
	 * Only a null descriptor is rejected; nothing else is done.
	 */
	@Override
	public void removeVersion(VersionDescriptor version) throws ProcessFlowConfigurationException {
		if (version == null) {
			throw new ProcessFlowConfigurationException("Cannot remove a null versions");
		}
	}	
    
    /**
     * Any unmarshalling failure is wrapped in ProcessFlowConfigurationException.
     */
    public ProcessFlowVersionDefinition parseDataflowXML(byte[] bytes) throws ProcessFlowConfigurationException {
    	try {
    		return processFlowUnmarshaller.unmarshal(bytes);
    	} catch (Exception e) {
    		throw new ProcessFlowConfigurationException(e);
    	}
    }

	/**
	 * Loads the current definition and validates it; a missing flow reaches the validator as null.
	 */
	public ValidationResults validateDefinition(String processId) {
		ProcessFlowVersionDefinition def = getDefinition(processId);
		return validateDefinition(def);
	}
	
	@Override
	public ValidationResults validateDefinition(ProcessFlowVersionDefinition processFlow) {
		return validator.validate(processFlow);
	}
	
	/**
	 * Sets the version name and comment on the given object itself, then stores it as a new
	 * version and returns that version's id.
	 */
	private String commit(ProcessFlowVersionDefinition processFlowVersionDefinition, String name, String comment) {
		processFlowVersionDefinition.setVersionName(name);
		processFlowVersionDefinition.setVersionComment(comment);
		return processFlowPersistenceManager.addVersion(processFlowVersionDefinition);
	}
	
	/**
	 * With checkOut and WRITE permission, the definition is returned: it is read-only and locked
	 * when another user holds it (names compared ignoring case), else editable and checked out to
	 * the caller. Otherwise READ permission gives a read-only copy, locked whenever anyone holds
	 * it, the caller included. Without READ the result carries no definition. Persistence and
	 * version failures are wrapped with their message.
	 */
	@Override
    public ProcessFlowDefinitionWithCheckedOutInfo loadDataFlow(String processFlowName, String id, boolean checkOut)
            throws ProcessFlowConfigurationException{
    	
    	try {
    		ProcessFlowDefinitionWithCheckedOutInfo processFlowDefinitionWithCheckedOutInfo = new ProcessFlowDefinitionWithCheckedOutInfo();
	    	String currentUser = getCurrentUser();
	    	String checkedOutUser = processFlowPersistenceManager.getCheckedOutUser(processFlowName);
			ProcessFlowVersionDefinition processFlowVersionDefinition = (ProcessFlowVersionDefinition) versionConfigurationManager.getVersion(id);
			if(checkOut) {
				if(aclConfigurationManager.hasPermission(processFlowName, "Platform.ProcessFlow", SpectrumPermission.WRITE.getMask())) {
					processFlowDefinitionWithCheckedOutInfo.setProcessFlowVersionDefinition(processFlowVersionDefinition);
					if(null != checkedOutUser && !checkedOutUser.equalsIgnoreCase(currentUser)) {
						processFlowDefinitionWithCheckedOutInfo.setLocked(true);
						processFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
						processFlowDefinitionWithCheckedOutInfo.setReadOnly(true);
					} else {
						processFlowDefinitionWithCheckedOutInfo.setReadOnly(false);
						processFlowDefinitionWithCheckedOutInfo.setLocked(false);
						processFlowPersistenceManager.checkOut(processFlowName, currentUser);
					}
				} else {
					if(aclConfigurationManager.hasPermission(processFlowName, "Platform.ProcessFlow", SpectrumPermission.READ.getMask())) {
						processFlowDefinitionWithCheckedOutInfo.setProcessFlowVersionDefinition(processFlowVersionDefinition);
						processFlowDefinitionWithCheckedOutInfo.setReadOnly(true);
						if(checkedOutUser != null) {
							processFlowDefinitionWithCheckedOutInfo.setLocked(true);
							processFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
						}
					}
				}
			} else {
				if(aclConfigurationManager.hasPermission(processFlowName, "Platform.ProcessFlow", SpectrumPermission.READ.getMask())) {
					processFlowDefinitionWithCheckedOutInfo.setProcessFlowVersionDefinition(processFlowVersionDefinition);
					processFlowDefinitionWithCheckedOutInfo.setReadOnly(true);
					if(checkedOutUser != null) {
						processFlowDefinitionWithCheckedOutInfo.setLocked(true);
						processFlowDefinitionWithCheckedOutInfo.setLockedByUser(checkedOutUser);
					}
				}
			}
			
			return processFlowDefinitionWithCheckedOutInfo;
    	} catch (PersistenceException | VersionConfigurationException | VersionPersistenceException e) {
    		throw new ProcessFlowConfigurationException(e.getMessage(),e);
    	}
	}
	
	/**
	 * Can return null; addDefinition and checkIn substitute "system" in that case.
	 */
	private String getCurrentUser() {
		return SecurityHelper.getInstance().getLoggedInUsername();
    }

	/**
	 * Keys the job stream locations by stage name; a later entry with the same stage name replaces
	 * an earlier one, and a null list gives an empty map.
	 */
	private Map<String, StageStreamLocation> convert(List<StageStreamLocation> locations) {
		Map<String, StageStreamLocation> locationMap = new HashMap<String, StageStreamLocation>();
		
		if (locations != null) {
			for (StageStreamLocation location : locations) {
				locationMap.put(location.getStageName(), location);
			}
		}
		return locationMap;
	}

	/**
	 * Builds type, then "." and name, or the type alone when the name is null: name "N" with type
	 * "T" gives "T.N".
	 */
	private String getKey(String activityName, String activityType) {
		return activityType + (activityName != null ? "." + activityName : "");
	}

}
