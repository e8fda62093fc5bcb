/*
 * Tests the history manager's export row limit, including setting it through its JMX bean, and the
 * life cycle of a deployed history archive. A deployed archive is handed to the transaction
 * provider with a download URL and a path. The manager serves the file by its name until the
 * import is reported complete, and then the file is deleted.
 */
package com.pb.spectrum.platform.server.config.core.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.deploy.history.HistoryArchiveDeployer;
import com.pb.spectrum.platform.server.config.core.history.impl.HistoryConfigurationManagerImpl;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryArchiveDeployment;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryConfigurationManagerTest {
    private final HistoryConfigurationManagerImpl history = ServerContext.bean("historyConfigurationManager", HistoryConfigurationManagerImpl.class);
    private final HistoryArchiveDeployer deployer = ServerContext.bean("historyArchiveDeployer", HistoryArchiveDeployer.class);
    private final HistoryTransactionProvider transactions = ServerContext.bean("historyTransactionProvider", HistoryTransactionProvider.class);

    @Test
    void defaultExportRowLimitIsSetAlsoOverJmx() throws Exception {
        assertEquals(10000, history.getDefaultMaxExportedRows());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The manager is registered on the platform MBean server under this name. Setting the
        // attribute there changes the value the bean itself returns, and the finally block puts
        // back 10000.
        ObjectName name = new ObjectName("com.pb.spectrum.platform.configuration:manager=HistoryConfigurationManager");
        try {
            server.setAttribute(name, new Attribute("DefaultMaxExportedRows", 500));
            assertEquals(500, history.getDefaultMaxExportedRows());
            assertEquals(500, server.getAttribute(name, "DefaultMaxExportedRows"));
        } finally {
            history.setDefaultMaxExportedRows(10000);
        }
    }

    @Test
    void deployedArchiveIsHandedOnServedByNameAndDeletedOnceImported(@TempDir Path dir) throws Exception {
        // The archive holds three arbitrary bytes. Only its name matters to the deployer, which
        // accepts "orders_history.zip" and refuses "orders.zip".
        File archive = Files.write(dir.resolve("orders_history.zip"), new byte[] {1, 2, 3}).toFile();
        assertFalse(deployer.accepts(dir.resolve("orders.zip").toUri().toURL()));
        assertTrue(deployer.accepts(archive.toURI().toURL()));

        deployer.deploy(archive.toURI().toURL());

        // The newest entry in the provider's deployment list is the one this deploy added.
        HistoryArchiveDeployment deployment = transactions.getDeployments().get(transactions.getDeployments().size() - 1);
        // The URL is the download path for history archives followed by the file name. The path is
        // the archive's canonical path, and the manager resolves the bare file name back to the
        // same file.
        assertEquals("http://localhost:8080/managers/download/config/history//orders_history.zip", deployment.getUrl());
        assertEquals(archive.getCanonicalPath(), deployment.getPath());
        assertEquals(archive, history.getArchiveFile("orders_history.zip"));

        // Completing the import deletes the file and forgets its name. A second completion for the
        // same URL does not throw.
        history.archiveImportCompleted(deployment.getUrl());
        assertFalse(archive.exists());
        assertNull(history.getArchiveFile("orders_history.zip"));
        history.archiveImportCompleted(deployment.getUrl());
    }
}
