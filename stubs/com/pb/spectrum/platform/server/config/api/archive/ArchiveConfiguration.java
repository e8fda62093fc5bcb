// Stand-in for the host's transaction archive and purge settings.
package com.pb.spectrum.platform.server.config.api.archive;

import java.io.Serializable;

public class ArchiveConfiguration implements Serializable {
    public enum DeleteOperation {
        ALL, SNAPSHOT
    }

    private final boolean archiveEnabled;
    private final boolean purgeEnabled;
    private final int archiveRetain;
    private final String archiveDirectory;
    private final String cronExpression;
    private final DeleteOperation purgeOperation;
    private final int maxHistoryRecordCount;

    public ArchiveConfiguration(boolean archiveEnabled, boolean purgeEnabled, int archiveRetain, String archiveDirectory,
            String cronExpression, DeleteOperation purgeOperation, int maxHistoryRecordCount) {
        this.archiveEnabled = archiveEnabled;
        this.purgeEnabled = purgeEnabled;
        this.archiveRetain = archiveRetain;
        this.archiveDirectory = archiveDirectory;
        this.cronExpression = cronExpression;
        this.purgeOperation = purgeOperation;
        this.maxHistoryRecordCount = maxHistoryRecordCount;
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }

    public boolean isPurgeEnabled() {
        return purgeEnabled;
    }

    public int getArchiveRetain() {
        return archiveRetain;
    }

    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public DeleteOperation getPurgeOperation() {
        return purgeOperation;
    }

    public int getMaxHistoryRecordCount() {
        return maxHistoryRecordCount;
    }
}
