// Stand-in for the host's channel telling runtime nodes to download or drop a JDBC driver's jars:
// keeps the download of each driver it was told of, by driver name, until told to drop it.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDriverDownload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcRuntimeDownloadProvider {
    private final Map<String, JdbcDriverDownload> downloads = new ConcurrentHashMap<>();

    public void downloadJdbcDriver(JdbcDriverDownload download) throws JdbcDriverException {
        downloads.put(download.getDataSourceDriver().getName(), download);
    }

    public void deleteJdbcDriver(JdbcDriverDownload download) {
        downloads.remove(download.getDataSourceDriver().getName());
    }

    public Map<String, JdbcDriverDownload> getDownloads() {
        return downloads;
    }
}
