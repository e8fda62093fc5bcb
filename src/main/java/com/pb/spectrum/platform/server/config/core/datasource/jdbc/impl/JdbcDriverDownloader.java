package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.pb.spectrum.api.remoting.download.FileDownload;

import java.io.File;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves registered JDBC driver files over the remote download endpoint.
 */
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
	public synchronized File getDriver(String path)
		{
		String url = new String(Base64.getDecoder().decode(path));
		JdbcDataSourceConfigurationManagerImpl.RegisteredJdbcDriverEntry registeredJdbcDriverEntry = registeredJdbcDrivers.get(url);
		logger.info("Downloading driver: {} --> {}", url, registeredJdbcDriverEntry);
		// An unregistered key leaves the entry null, and this call then throws a
		// NullPointerException.
		return registeredJdbcDriverEntry.getFile();
		}
	}
