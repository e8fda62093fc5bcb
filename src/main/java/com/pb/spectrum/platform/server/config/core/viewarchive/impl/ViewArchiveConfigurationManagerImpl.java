/*
 * Keeps view archive registrations in a map keyed by archive name, which register and unregister
 * change and the two getters read. register and unregister are synchronized on the manager, and
 * the map is itself a synchronized map, so the unsynchronized getters still go through the map's
 * own lock. The list getter is also served as JSON at the viewArchives REST path and shown as a
 * JMX attribute.
 */
package com.pb.spectrum.platform.server.config.core.viewarchive.impl;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Keeps a registry of view archives by name, exposed over REST and JMX.
 */
@ManagedResource(
		objectName = "com.pb.spectrum.platform.configuration:manager=ViewArchiveConfigurationManager",
		description = "View Archive Configuration Manager")
@Path("/viewArchives")
@Manager
public class ViewArchiveConfigurationManagerImpl implements ViewArchiveConfigurationManager {

	/** All currently registered view archives, mapped by archive name */
	private Map<String, ViewArchiveRegistration> registeredViewArchives;

	public ViewArchiveConfigurationManagerImpl() {
		// A synchronized map is needed because getViewArchive and getRegisteredViewArchives are
		// not synchronized methods.
		registeredViewArchives = Collections
				.synchronizedMap(new HashMap<String, ViewArchiveRegistration>());
	}

	@Override
	public synchronized void register(ViewArchiveRegistration viewArchive) {
		// A null argument is ignored, and a later registration with the same name replaces the
		// earlier one.
		if (viewArchive != null) registeredViewArchives.put(viewArchive.getName(), viewArchive);
	}

	@Override
	public synchronized void unregister(ViewArchiveRegistration viewArchive) {
		// Removal goes by name only, so whatever registration currently holds that name is
		// dropped, even if it is a different instance.
		if (viewArchive != null) registeredViewArchives.remove(viewArchive.getName());
	}

	@Override
	public ViewArchiveRegistration getViewArchive(String name) {
		assert name != null;

		return registeredViewArchives.get(name);
	}

	@Override
	@GET
	@Path("/")
	@Produces("application/json")
    @ManagedAttribute(description = "Retrieve List of View Compatibility Archives")
	public List<ViewArchiveRegistration> getRegisteredViewArchives() {
		// Builds a new list from the current values, so callers get a snapshot that later
		// registrations and removals do not change.
		return new ArrayList<>(registeredViewArchives.values());
	}

}
