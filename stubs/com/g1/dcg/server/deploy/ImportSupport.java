// Stand-in for the host's import support: once a deployer is done with a file from the deployment
// folder, moves it into a "success" or "failure" folder beside it.
package com.g1.dcg.server.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSupport {
    private static final Logger log = LoggerFactory.getLogger(ImportSupport.class);

    public void archiveSuccess(File file) {
        archive(file, "success");
    }

    public void archiveFailure(File file) {
        archive(file, "failure");
    }

    private static void archive(File file, String folder) {
        try {
            Path target = Files.createDirectories(file.toPath().resolveSibling(folder)).resolve(file.getName());
            Files.move(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            log.info("Archived {} to {}", file.getName(), target);
        } catch (IOException e) {
            log.warn("Unable to archive " + file, e);
        }
    }
}
