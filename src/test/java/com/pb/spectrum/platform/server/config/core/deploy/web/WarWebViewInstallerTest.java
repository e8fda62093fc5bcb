/*
 * Checks that a WAR dropped into a scanned folder with META-INF/webview.json adds that JSON's
 * Angular modules and script URLs to the product's group in WebViewConfigurationManager. Removing
 * the file and scanning again empties both lists. The group itself stays findable after removal,
 * since group() still succeeds. A .war file that is not a zip is refused when WARDeployer deploys
 * it directly.
 */
package com.pb.spectrum.platform.server.config.core.deploy.web;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.common.servlet.jetty.WARDeployer;
import com.pb.spectrum.platform.server.config.api.webview.ProductGroupView;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarWebViewInstallerTest {
    private final WebViewConfigurationManager views = ServerContext.bean("webViewConfigurationManager", WebViewConfigurationManager.class);

    @Test
    void aDroppedWarWithAWebViewIsInstalledAndItsViewGoesWhenItIsRemoved(@TempDir Path dir) throws Exception {
        String product = unique("Test");
        // The unknown "other" key is present, yet the install is still expected to succeed, so
        // extra keys do not block it.
        Path war = zip(dir.resolve("test.war"), "META-INF/webview.json",
                "{\"productName\":\"" + product + "\",\"ngModules\":[\"m\"],\"javascriptUrls\":[\"js/a.js\"],\"other\":1}");
        DeploymentService service = ServerContext.deploymentService(dir);

        service.scan();
        assertEquals(List.of("m"), group(product).getNgModules());
        assertEquals(List.of("js/a.js"), group(product).getJavascriptUrls());

        // Deleting the file only takes effect at the next scan, which treats the WAR as removed.
        Files.delete(war);
        service.scan();
        assertEquals(List.of(), group(product).getNgModules());
        assertEquals(List.of(), group(product).getJavascriptUrls());
    }

    @Test
    void aFileThatIsNotAZipIsRefused(@TempDir Path dir) throws Exception {
        // Plain text under a .war name, so opening it as a zip fails.
        Path war = Files.writeString(dir.resolve("broken.war"), "not a zip");
        DeploymentException e = assertThrows(DeploymentException.class,
                () -> ServerContext.bean("warDeployer", WARDeployer.class).deploy(war.toUri().toURL()));
        assertEquals("Error installing WebView", e.getMessage());
    }

    /**
     * Throws NoSuchElementException when no group has the product name, which makes a missing
     * group fail the test.
     */
    private ProductGroupView group(String product) {
        return views.getProductViews().stream().filter(g -> product.equals(g.getProductName())).findFirst().orElseThrow();
    }
}
