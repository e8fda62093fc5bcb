// Stand-in for the host's product-data download: the data's metadata and a URL for each of its
// files.
package com.pb.spectrum.platform.server.config.api.datamanager;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;

import java.io.File;
import java.util.List;

public record ProductDataDownload(ProductDataMetadata getMetadata, List<FileDownload> getFileDownloads) {
    public record FileDownload(String getUrl, File getFile) {
    }
}
