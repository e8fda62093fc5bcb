/*
 * Keeps an in-memory map of stage metadata keyed by stage name, and keeps persistence, metadata
 * persisters, the runtime publisher and event listeners in step with it. Registering saves the
 * stage type definition and relinks a dataflow-backed stage to its dataflow id. It then runs each
 * StageTypeInfo persister, stores the metadata and fires a registered event; the StageRegistration
 * overload also publishes to the runtime. Unregistering drops the dataflow link and the map entry
 * and fires an unregistered event. It also unpublishes from the runtime unless called through
 * `unregisterResourceStage`. All collaborators are setter-injected.
 */
package com.pb.spectrum.platform.server.config.core.stage.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationException;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.stage.StageTypeDefinition;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.StageNameProvider;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StagePersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StageTypeInfo;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=StageConfigurationManager", description = "Stage Configuration Manager")
public class StageConfigurationManagerImpl implements StageConfigurationManager
{
	/**
	 * The logger is named after the interface, so log configuration must target that name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(StageConfigurationManager.class);

	private ProductEventRuntimePublisher eventDispatcher;
	private Collection<StageNameProvider> stageNameProviders;
	private AclConfigurationManager aclConfigurationManager;
	private StageRuntimePublisher stageRuntimePublisher;
	private StagePersistenceManager stagePersistenceManager;
	private MetadataPersisterProvider metadataPersisterProvider;
	/**
	 * The map is injected, not created here. The register and unregister methods synchronize on
	 * this manager, while the readers do not, so concurrent reads depend on the map implementation
	 * supplied.
	 */
	private Map<String, StageMetadata> stageMetadatas;
	private ClassLoaderManager classLoaderManager;


	public void setClassLoaderManager(ClassLoaderManager manager)
	{
		this.classLoaderManager = manager;
	}

	public void setEventDispatcher(ProductEventRuntimePublisher dispatcher)
	{
		this.eventDispatcher = dispatcher;
	}

	public void setStageNameProviders(Collection<StageNameProvider> stageNameProviders)
	{
		this.stageNameProviders = stageNameProviders;
	}

	public void setAclConfigurationManager(AclConfigurationManager configMgr)
	{
		aclConfigurationManager = configMgr;
	}

	public void setStageRuntimePublisher(StageRuntimePublisher stageRuntimePublisher)
	{
		this.stageRuntimePublisher = stageRuntimePublisher;
	}

	public void setStagePersistenceManager(StagePersistenceManager stagePersistenceManager)
	{
		this.stagePersistenceManager = stagePersistenceManager;
	}

	public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider)
	{
		this.metadataPersisterProvider = metadataPersisterProvider;
	}

	public void setStageMetadatas(Map<String,StageMetadata> stageMetadatas)
	{
		this.stageMetadatas = stageMetadatas;
	}

	@SystemMethod
	public void start()
	{
		// Register our type with the acl configuration repository
		aclConfigurationManager.registerType(STAGE_ACL_TYPE, 32, true);
	}

	@Override
	@ManagedAttribute(description = "Returns an list of stage descriptors")
	@PostFilter("filterObject.dataflow == null OR hasDefaultPermission('"+STAGE_ACL_TYPE+"', 'EXECUTE') OR hasPermission(filterObject.name, 'Platform.Service', 'EXECUTE') OR hasPermission(filterObject.name, 'Platform.Service', 'READ') OR hasPermission(filterObject.name, 'Platform.Service', 'WRITE')")
	public Collection<StageMetadata> getStages()
	{

		// Spring's post-filter removes elements from the returned collection. A copy keeps those
		// removals from reaching the map's values view.
		return new ArrayList<>(stageMetadatas.values());
	}

	@Override
	public StageMetadata getStage(String name)
	{
		// Returns null when no stage has that name.
		return stageMetadatas.get(name);
	}


	@Override
	@Transactional
	public synchronized void registerStage(StageMetadata stageMetadata, boolean checkLabels)
	{
		// The assert runs only with assertions enabled. Otherwise a null argument fails with a
		// NullPointerException on the next line.
		assert (stageMetadata != null) : "Null stageMetadata passed to registerStage()";

		// A stage is dataflow-backed only when its dataflow is non-null and non-empty. For
		// example, "" counts as not backed and is saved with the third argument true.
		boolean isDataflow = stageMetadata.getDataflow() != null && !stageMetadata.getDataflow().isEmpty();
		// add the persistence for stage type info
		StageTypeDefinition stageTypeDefinition = new StageTypeDefinition(stageMetadata.getName(), stageMetadata.isPaletteItem(), !isDataflow);
		logger.debug("Adding persistent stage: {}", stageMetadata.getName());
		stagePersistenceManager.save(stageTypeDefinition);

		if (isDataflow)
		{
			// link the stage to its dataflow version
			String stageName = stageMetadata.getName();
			// remove if existing
			stagePersistenceManager.removeRelationshipStageDataflowVersion(stageName);
			// The stage name's existing link is removed first, so re-registering points the stage
			// at its current dataflow id.
			stagePersistenceManager.addRelationshipStageDataflowVersion(stageName, stageMetadata.getDataflowId());
		}

		// call the metadata persisters
		callAllPersisters(stageTypeDefinition);

		// `put` replaces earlier metadata with the same name. Because it runs after persistence
		// and the persisters, a failure there leaves the map unchanged.
		stageMetadatas.put(stageMetadata.getName(),stageMetadata);

		// The event fires last, so listeners that look the stage up see the new entry.
		eventDispatcher.fireEvent(new StageDescriptorRegisteredEvent(stageMetadata, checkLabels));
	}

	@Override
	public void registerStage(StageRegistration stageRegistration, boolean checkLabels) throws StageConfigurationException
	{
		try
		{
			// The local registration runs before runtime publishing. If publishing throws, this
			// method does not undo the local step; it only wraps the exception.
			registerStage(stageRegistration.getMetadata(), checkLabels);
			stageRuntimePublisher.register(stageRegistration, checkLabels);
		}
		catch (StageRuntimeException e)
		{
			throw new StageConfigurationException(e);
		}
	}

	@Override
	@Transactional
	public synchronized void unregisterStage(StageMetadata stageMetadata, boolean deleteLabels)
	{
		// The local removal and event happen before the runtime unpublish.
		performUnregisterStage(stageMetadata, deleteLabels);
		stageRuntimePublisher.unregister(stageMetadata.getName());
	}

	@Override
	@Transactional
	public synchronized void unregisterResourceStage(StageMetadata stageMetadata, boolean deleteLabels)
	{
		// Does the same local removal as `unregisterStage` but leaves the runtime publisher
		// untouched.
		performUnregisterStage(stageMetadata, deleteLabels);
	}

	private void performUnregisterStage(StageMetadata stageMetadata, boolean deleteLabels)
	{
		String stageName = stageMetadata.getName();
		logger.debug("Unregistering stage {}", stageName);
		if (stageMetadata.getDataflow() != null && !stageMetadata.getDataflow().isEmpty())
		{
			// this stage is backed by a dataflow so we need to remove the relationship
			stagePersistenceManager.removeRelationshipStageDataflowVersion(stageName);
		}
		// Removing an absent name leaves the map as it was, yet the unregistered event is still
		// fired.
		stageMetadatas.remove(stageMetadata.getName());
		eventDispatcher.fireEvent(new StageDescriptorUnregisteredEvent(stageMetadata, deleteLabels));
	}

	@Override
	public boolean isStageNameAvailable( String name )
	{
		// A name is taken if it is in the map or if any provider refuses it. Providers are asked
		// in collection order and the loop stops at the first refusal; with no providers, only the
		// map decides.
		if ( stageMetadatas.containsKey(name))
		{
			return false;
		}

		for ( StageNameProvider provider : stageNameProviders )
		{
			if ( !provider.isStageNameAvailable(name))
				return false;
		}

		return true;
	}

	@SystemMethod
	private void callAllPersisters(StageTypeDefinition stageTypeDefinition)
	{
		// calling the stage type persisters
		List<MetadataPersister<StageTypeInfo>> metadataPersisters = metadataPersisterProvider.getMetadataPersisters(StageTypeInfo.class, "*");
		// The info is built after `save`, from whatever id and name the definition holds at that
		// point.
		StageTypeInfo stageTypeInfo = new StageTypeInfo(stageTypeDefinition.getId(), stageTypeDefinition.getName());
		// An exception from any persister propagates out of `registerStage` before the map update
		// and the event.
		metadataPersisters.forEach((persister) -> persister.persist(stageTypeInfo));
	}

	@SuppressWarnings("unchecked")
	public Class<? extends Settings> getSettingsClass(final String stageName)
	{
		try
		{
			// get the stage descriptor from the stage name
			StageMetadata stage = stageMetadatas.get(stageName);
			// An unknown stage name yields null.
			if (stage == null)
				return null;

			// temporarily switch to correct classloader
			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			try
			{
				ClassLoader carClassLoader = classLoaderManager.getNamedClassLoader(stage.getCarName());
				Thread.currentThread().setContextClassLoader(carClassLoader);

				// The class name is resolved through the car loader just installed. Any load
				// failure is caught below and returns null, and the finally block restores the
				// caller's loader on every path.
				return (Class<? extends Settings>) ClassUtils.getClass(stage.getSettingsClassname());
			}
			catch (Exception e)
			{
				return null;
			}
			finally
			{
				Thread.currentThread().setContextClassLoader(cl);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
