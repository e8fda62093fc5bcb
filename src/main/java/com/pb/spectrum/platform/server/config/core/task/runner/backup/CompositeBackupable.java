package com.pb.spectrum.platform.server.config.core.task.runner.backup;

import com.pb.spectrum.platform.server.common.backup.Backupable;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite Backupable that can be used for aggregating multiple Backupable references into one
 * to be scheduled for backup.  Backs-up items in the order they are added to the internal list,
 * catches any exceptions during a backup and logs the error and continues.
 */
public class CompositeBackupable implements Backupable {
    private static final Logger logger = LoggerFactory.getLogger(CompositeBackupable.class);

    private List<Backupable> backupables;

    public CompositeBackupable() {
    }

    /**
     * Set Backupables to be backed-up - required
     *
     * @param backupables
     */
    public void setBackupables(List<Backupable> backupables) {
        this.backupables = backupables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void backup() throws Exception {
        // A null list means nothing is backed up, with no error.
        if (backupables != null) {
            for (Backupable b : backupables) {
                try {
                    b.backup();
                } catch (Exception e) {
                    // A failing item is logged and skipped, so later items in the list still back
                    // up and backup() itself never throws from here.
                    logger.error("Error backup up item: {}", e.toString());
                    logger.debug("Exception", e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public File getZipFile() throws Exception {
        // The composite has no single archive of its own, so callers asking for one get an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
