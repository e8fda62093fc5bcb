/*
 * Serves JDBC driver files for download: getDriver decodes a Base64 path segment into a string and
 * uses it as a key into the registered-driver map set through the setter, returning that entry's
 * File. The map must be set before any download, and synchronized makes concurrent lookups run one
 * at a time.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.api.remoting.download.FileDownload;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DriverNotFoundException;

import java.io.File;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDriverDownloader
	{
	private static final Logger logger = LoggerFactory.getLogger(JdbcDriverDownloader.class);

	private static final String DRIVER_ENDPOINT = "/config/driver/";

	private Map<String, JdbcDataSourceConfigurationManagerImpl.RegisteredJdbcDriverEntry> registeredJdbcDrivers;

	public void setRegisteredJdbcDrivers(Map<String, JdbcDataSourceConfigurationManagerImpl.RegisteredJdbcDriverEntry> registeredJdbcDrivers)
		{
		this.registeredJdbcDrivers = registeredJdbcDrivers;
		}

	@FileDownload(urlPath = DRIVER_ENDPOINT)
	public synchronized File getDriver(String path) throws DriverNotFoundException
		{
		// The decoded bytes become text in the platform default charset; input that is not valid
		// Base64 makes the decoder throw IllegalArgumentException before any lookup.
		String url = new String(Base64.getDecoder().decode(path));
		JdbcDataSourceConfigurationManagerImpl.RegisteredJdbcDriverEntry registeredJdbcDriverEntry = registeredJdbcDrivers.get(url);
		logger.info("Downloading driver: {} --> {}", url, registeredJdbcDriverEntry);
		// An unknown key ends in DriverNotFoundException naming the decoded string, after the miss
		// has been logged with a null entry.
		if (registeredJdbcDriverEntry == null)
			{
			throw new DriverNotFoundException("A driver file '" + url + "' cannot be found");
			}
		return registeredJdbcDriverEntry.getFile();
		}
	}
