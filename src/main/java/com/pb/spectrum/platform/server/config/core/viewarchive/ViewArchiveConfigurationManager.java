package com.pb.spectrum.platform.server.config.core.viewarchive;

import com.pb.spectrum.platform.server.config.api.viewarchive.ViewArchiveRegistration;

import java.util.List;

/**
 * Provides manager functions to a view archive.
 */
public interface ViewArchiveConfigurationManager {

	/**
	 * Registers a view archive.
	 *
	 * @param viewArchive a view archive
	 */
    void register(ViewArchiveRegistration viewArchive);

	/**
	 * Unregisters a view archive.
	 *
	 * @param viewArchive a view archive
	 */
	void unregister(ViewArchiveRegistration viewArchive);

	/**
	 * Gets a view archive given the view archive name.
	 *
	 * @param name the view archive name
	 * @return a view archive
	 */
	ViewArchiveRegistration getViewArchive(String name);

	/**
	 * Gets all registered view archives
	 *
	 * @return all registered view archives
	 */
	List<ViewArchiveRegistration> getRegisteredViewArchives();

}
