/*
 * Turns a .console archive at a URL into parsed view metadata plus a name. deploy reads the
 * archive's viewarchive.xml entry, parses it into ViewArchiveMetadata tagged with this URL, and
 * then takes the name from the manifest. getMetadata returns null until deploy has finished
 * without error. Any failure while reading or parsing is rethrown as a DeploymentException that
 * carries the archive's absolute path.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.common.zip.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a deployed view archive file (.console file).
 * 
 */
public class ViewArchiveDeployment {
    private static final Log log = LogFactory.getLog(ViewArchiveDeployment.class);

    private static final String IMPLEMENTATION_NAME = "Implementation-Name";
    private static final String VIEW_ARCHIVE_METADATA = "viewarchive.xml";
    private static final String MANIFEST = "MANIFEST.MF";
    public static final String ARCHIVE_EXTENSION = "console";

    private URL url;
    private String archiveName;
    private String name;
    private ViewArchiveMetadata viewArchive;

    public ViewArchiveDeployment(URL url) {
        this.url = url;
    }

    public void deploy() throws DeploymentException {
        // The URL's path part is used as a local file path. archiveName is set before the try
        // block, so toString and the fallback name in setName still have it if reading fails.
        File archiveFile = new File(url.getFile());
        archiveName = archiveFile.getName();
        try {
            // Find the view archive metadata xml file inside the zip and parse
            String metadataContents = ZipUtils.read(archiveFile, new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) throws IOException {
                    // The entry matches on its file name alone, ignoring case. The manifest filter
                    // below works the same way.
                    return Files.isRegularFile(entry) && VIEW_ARCHIVE_METADATA.equalsIgnoreCase(entry.getFileName().toString());
                }
            });

            // Parse the view archive metadata and store it for later use.
            setViewArchiveMetadata(metadataContents);

            // Find the archive name from the manifest file in the zip
            String manifestContents = ZipUtils.read(archiveFile, new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) throws IOException {
                    return Files.isRegularFile(entry) && MANIFEST.equalsIgnoreCase(entry.getFileName().toString());
                }
            });

            // The manifest text goes back into bytes in the platform default charset, because
            // Manifest parses only from a stream.
            setName(new Manifest(new ByteArrayInputStream(manifestContents.getBytes())));
        }
        catch (Exception e) {
            throw new DeploymentException("Unable to deploy view archive [" + archiveFile.getAbsolutePath() + "]", e);
        }
    }

    public void undeploy() {
    }

    public ViewArchiveMetadata getMetadata() {
        return viewArchive;
    }

    @Override
    public String toString() {
        return "ViewArchiveDeployment: " + archiveName;
    }

    private void setName(Manifest manifest) {
        if (manifest != null) {
            name = manifest.getMainAttributes().getValue(IMPLEMENTATION_NAME);
        }

        if (name == null || name.length() == 0) {
            // The name falls back to the file name without its extension, so "sales.console" gives
            // "sales". A file name without ".console" makes lastIndexOf return -1, and substring
            // then throws; deploy wraps that as a DeploymentException.
            name = archiveName.substring(0, archiveName.lastIndexOf("." + ARCHIVE_EXTENSION));
        }
    }

    private void setViewArchiveMetadata(String contents) throws Exception {
        viewArchive = new ViewArchiveMetadataBuilder().parse(new StringReader(contents));
        // The metadata keeps the archive URL so that a registration built from it can carry the
        // source location.
        viewArchive.setURL(url);
    }

}
