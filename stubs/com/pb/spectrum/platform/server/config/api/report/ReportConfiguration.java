// Stand-in for the host's system report options.
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

public class ReportConfiguration implements Serializable {
    private final boolean storeSnapshot;
    private final boolean archiveReport;
    private final boolean archiveOverwriteExisting;
    private final String defaultOutputFormat;
    private final int archiveOutputFilenameTemplateBitmask;
    private final String archivePath;

    public ReportConfiguration(boolean storeSnapshot, boolean archiveReport, boolean archiveOverwriteExisting,
                               String defaultOutputFormat, int archiveOutputFilenameTemplateBitmask, String archivePath) {
        this.storeSnapshot = storeSnapshot;
        this.archiveReport = archiveReport;
        this.archiveOverwriteExisting = archiveOverwriteExisting;
        this.defaultOutputFormat = defaultOutputFormat;
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
        this.archivePath = archivePath;
    }

    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    public boolean getArchiveReport() {
        return archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }
}
