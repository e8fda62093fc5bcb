/*
 * Exercises the product data manager end to end on temporary directories. An archive location is
 * registered, the deployment service moves a product data archive into it, and the data is then
 * listed, downloaded and deleted. Further tests cover refusals for unknown, in-use or undeletable
 * data, and the handling of extraction locations. Each test instance draws a random id and product
 * name, so entries left in the shared bean by other tests do not clash. Archives are built by spd,
 * whose metadata.properties carries the id, product and component that decide where an archive
 * lands and under which id it is registered.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataDownload;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataExtractionLocation;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.datamanager.impl.ProductDataArchiveManager;
import com.pb.spectrum.platform.server.config.core.datamanager.impl.ProductDataConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimePublisher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;

class ProductDataConfigurationManagerTest {
    private final ProductDataConfigurationManagerImpl data = ServerContext.bean("productDataConfigurationManager", ProductDataConfigurationManagerImpl.class);
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own id
     * and product.
     */
    private final String id = "demo-" + UUID.randomUUID();
    private final String product = "P" + UUID.randomUUID();

    @AfterEach
    void logOut() {
        // Clears the Spring Security context of the thread, so that a login in one test does not
        // carry into the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * Writes a zip with metadata.properties and one data file; the component C becomes the
     * directory level under the product in the archive, as the archived path below shows.
     */
    private Path spd(Path dir, String file) throws Exception {
        return zip(dir.resolve(file), "metadata.properties", "id=" + id + "\nproduct=" + product + "\ncomponent=C\n", "data/table.txt", "rows");
    }

    @Test
    void productDataDroppedIntoTheDeploymentFolderIsArchivedListedDownloadedAndDeleted(@TempDir Path deploy, @TempDir Path archive) throws Exception {
        data.registerArchiveLocation(product, archive.toString());
        assertEquals(archive.toString(), data.listArchiveLocations().get(product));
        spd(deploy, "demo.spd");
        DeploymentService service = ServerContext.deploymentService(deploy);
        // The assertions right after scan rely on the move and the registration being finished
        // when scan returns.
        service.scan();

        // Expected layout is archive/product/component/file, for example
        // archive/P<uuid>/C/demo.spd; the file is also gone from the deployment folder.
        File archived = archive.resolve(product).resolve("C").resolve("demo.spd").toFile();
        assertTrue(archived.exists());
        assertFalse(Files.exists(deploy.resolve("demo.spd")));
        assertTrue(data.getRegisteredIds().contains(id));
        assertTrue(data.isRegistered(id));
        assertEquals(product, data.getRegisteredMetadata(id).getProduct());
        assertEquals(List.of(archived.getAbsolutePath()), data.getRegisteredProductDataLocation(id));
        // The download URL and getProductData take the Base64 of the id bytes as their key, not
        // the raw id.
        String encoded = Base64.getEncoder().encodeToString(id.getBytes());
        ProductDataDownload download = data.getDownload(id);
        assertEquals("http://localhost:8080/managers/download/config/database/" + encoded + "/demo.spd", download.getFileDownloads().get(0).getUrl());
        assertEquals(archived, data.getProductData(encoded, "demo.spd"));
        // A file name that is not registered under the id is refused even though the key is valid.
        assertThrows(IllegalArgumentException.class, () -> data.getProductData(encoded, "other.spd"));

        data.deleteProductData(id);
        assertFalse(data.isRegistered(id));
        assertFalse(archived.exists());
        // Deletion is also reported to the runtime provider, which lists the id among the deleted
        // ones.
        assertTrue(ServerContext.bean("productDataRuntimeProvider", ProductDataRuntimeProvider.class).getDeleted().contains(id));
        data.unregisterArchiveLocation(product);
        assertFalse(data.listArchiveLocations().containsKey(product));
    }

    @Test
    void archiveLocationsAreScannedAndUnknownOrUsedDataIsNotDeleted(@TempDir Path archive, @TempDir Path other) throws Exception {
        login("admin");
        // The archive sits in a nested directory before the location is registered, and
        // registering alone makes it known, so scanning a location walks subdirectories.
        spd(Files.createDirectories(archive.resolve("nested")), "found.spd");
        data.registerArchiveLocation(product, archive.toString());
        assertTrue(data.isRegistered(id));
        // A rescan through initialize must leave the already found id registered.
        data.initialize();
        assertTrue(data.isRegistered(id));

        ProductResourceConfigurationManager resources = ServerContext.bean("productResourceConfigurationManager", ProductResourceConfigurationManager.class);
        resources.register(new ProductResourceModule("db", "DB " + product, false, 0, 0, 0, null, null, null, 30, new ProductResourceProduct(product, "P")));
        // The resource's dir option embeds the id; the expected message shows that deletion is
        // refused and names res1 as the referencing resource.
        resources.create(new ProductResourceConfiguration(product, null, "db", null, "res1", Map.of("dir", "/ref/spd-" + id), 1, false, 0, 0, null, null, null, 30));
        assertEquals("Data is referenced by existing product resources and cannot be deleted[res1]",
                assertThrows(ProductDataInUseException.class, () -> data.deleteProductData(id)).getMessage());
        // An unknown id is reported with a ProductDataException whose message names the id.
        assertEquals("Unable to find data with ID=nope" + id,
                assertThrows(ProductDataException.class, () -> data.deleteProductData("nope" + id)).getMessage());

        // A plain file is refused as an archive location, and the message names its path.
        File file = Files.writeString(other.resolve("file.txt"), "x").toFile();
        assertEquals("Cannot set archive location to a non-directory: " + file, assertThrows(IllegalArgumentException.class,
                () -> ServerContext.bean("productDataArchiveManager", ProductDataArchiveManager.class).register("x", file.toString())).getMessage());
    }

    @Test
    void failedDeletionIsReportedAndTheDataStaysRegistered(@TempDir Path archive) throws Exception {
        Path file = spd(archive, "gone.spd");
        data.registerArchiveLocation(product, archive.toString());
        // Removing the file behind the registration makes the later delete fail; the id must then
        // stay registered and not be dropped part way.
        Files.delete(file);
        assertThrows(ProductDataException.class, () -> data.deleteProductData(id));
        assertTrue(data.isRegistered(id));
    }

    @Test
    void extractionLocationsAreRegisteredListedAndRemovedButNotTheDefault() throws Exception {
        String path = "/var/tmp/" + product;
        data.registerExtractionLocation(product, path);
        assertTrue(data.listExtractionLocations().contains(new ProductDataExtractionLocation(product, path)));
        assertEquals(path, data.getExtractionLocations().get(product));
        // A registered extraction location is also published to the runtime.
        assertTrue(ServerContext.bean("productDataRuntimePublisher", ProductDataRuntimePublisher.class).getExtractionLocations().contains(path));
        data.unregisterExtractionLocation(product);
        assertFalse(data.getExtractionLocations().containsKey(product));
        // Unregistering the platform entry leaves its default ../ref-data in place.
        data.unregisterExtractionLocation("platform");
        assertEquals("../ref-data", data.getExtractionLocations().get("platform"));
    }
}
