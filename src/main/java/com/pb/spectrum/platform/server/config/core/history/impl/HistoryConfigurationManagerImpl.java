/*
 * Keeps the default maximum exported rows as a persistent JMX attribute, which is 10000 until set.
 * It also brokers deployment of history archives. deployArchive builds a download URL from the
 * cluster's configuration address and the file name, and records the file under that URL in a
 * concurrent map. It then passes the URL and the file's canonical path to the history transaction
 * provider. While the entry is in the map, getArchiveFile serves the file by the same URL.
 * archiveImportCompleted removes the entry and deletes the file. clusterInfo and
 * historyTransactionProvider must be set before an archive is deployed or looked up.
 */
package com.pb.spectrum.platform.server.config.core.history.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.remoting.download.FileDownload;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.config.core.history.HistoryConfigurationManager;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryArchiveDeployment;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@PersistentManager(persistName = "historyConfigurationManager")
@ManagedResource(
        objectName = "com.pb.spectrum.platform.configuration:manager=HistoryConfigurationManager",
        description = "History Configuration Manager")
public class HistoryConfigurationManagerImpl implements HistoryConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(HistoryConfigurationManagerImpl.class);

	private static final int MAX_NUMBER_OF_RECORDS = 10000;
	private ClusterInfo clusterInfo;
	private HistoryTransactionProvider historyTransactionProvider;
	/**
	 * Holds archives from deployment until import completion, keyed by the URL from generateUrl. A
	 * concurrent map lets registration, lookup and removal run on separate threads without extra
	 * locking.
	 */
	private Map<String, File> filesBeingDeployed = new ConcurrentHashMap<>();

	@PersistentAttribute
	private int defaultMaxExportedRows = MAX_NUMBER_OF_RECORDS;

	private static final String ARCHIVE_ENDPOINT = "/config/history/";
	private static final String ARCHIVE_DOWNLOAD_PATH = "/managers/download/config/history/";

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public void setHistoryTransactionProvider(HistoryTransactionProvider historyTransactionProvider) {
		this.historyTransactionProvider = historyTransactionProvider;
	}

	@ManagedAttribute(description = "Set value of default max exported rows")
	public void setDefaultMaxExportedRows(int defaultMaxExportedRows) {
		this.defaultMaxExportedRows = defaultMaxExportedRows;
	}

	@Override
	@ManagedAttribute(description = "Return value of default max exported rows")
	public int getDefaultMaxExportedRows() {
		return this.defaultMaxExportedRows;
	}

	@Override
	public void deployArchive(File archive) throws Exception {
		logger.info("Deploying archive file " + archive.getName());

		String url = generateUrl(archive);
		// The entry is stored before the provider is called, so a getArchiveFile lookup made while
		// the provider handles the deployment already finds the file.
		filesBeingDeployed.put(url, archive);
		HistoryArchiveDeployment deployment = new HistoryArchiveDeployment(url, archive.getCanonicalPath());
		historyTransactionProvider.deployArchive(deployment);

	}

	/**
	 * Looks up by the download URL of the archive's file name; a name that was never deployed, or
	 * whose import already completed, returns null.
	 */
	@FileDownload(urlPath = HistoryConfigurationManagerImpl.ARCHIVE_ENDPOINT)
	public File getArchiveFile(String name) {
		// new File(name).getName() drops any directory part, so "a/h.zip" and "h.zip" resolve to
		// the same entry.
		return filesBeingDeployed.get(generateUrl(new File(name)));
	}

	/**
	 * Only the file name goes into the URL. For "h.zip" the result is base +
	 * "/managers/download/config/history/" + "/" + "h.zip". Two archives with the same name in
	 * different directories therefore share a key, and the later put replaces the earlier file.
	 */
	private String generateUrl(File archiveFile) {
		StringBuilder url = new StringBuilder();
		url.append(clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getConfigurationAddress()))
				.append(HistoryConfigurationManagerImpl.ARCHIVE_DOWNLOAD_PATH).append("/")
				.append(archiveFile.getName());
		return url.toString();
	}

	public void archiveImportCompleted(String url) {
		// The entry is removed first, so the URL can no longer be served even when the delete
		// below does not happen.
		File archiveFile = filesBeingDeployed.remove(url);

		// Check to see it is still a file.
		if (archiveFile != null && archiveFile.exists()) {
			archiveFile.delete();
		} else {
			// When the URL was never registered or was already completed, archiveFile is null and
			// the message shows "null".
			logger.warn("Unable to delete history archive file " + archiveFile);
		}
	}

}
