package com.pb.spectrum.platform.server.config.core.deploy.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.servlet.WebAppDeployer;
import com.pb.spectrum.platform.server.common.servlet.jetty.WARDeployer;
import com.pb.spectrum.platform.server.common.servlet.jetty.WebApplication;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers and unregisters web views for deployed WAR files.
 */
public class WarWebViewInstaller implements WebAppDeployer {

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(WarWebViewInstaller.class);

    /**
     * META-INF package location
     */
    private static final String META_DIR = "META-INF/";

    /**
     * Metadata file for Web applications
     */
    private static final String WEB_VIEW_METADATA = META_DIR + "webview.json";

    /**
     * Configuration manager which contains all the web application deployments
     */
    private WebViewConfigurationManager webViewConfigurationManager;

    /**
     * Jackson object mapper to read the metadata file
     */
    private ObjectMapper objectMapper;

    /**
     * Class which actually performs the deployment logic
     */
    private WARDeployer warDeployer;

    /**
     * Set the configuration manager for deployments
     *
     * @param webViewConfigurationManager
     *            the configuration manager for deployments
     */
    public void setWebViewConfigurationManager(WebViewConfigurationManager webViewConfigurationManager) {
        this.webViewConfigurationManager = webViewConfigurationManager;
    }

    /**
     * Set the JSON object mapper. The object will be used to parse the deployment metadata file.
     *
     * @param objectMapper
     *            the object mapper.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Set the deployer for WARs
     *
     * @param warDeployer
     *            the deployer for WARs
     */
    public void setWarDeployer(WARDeployer warDeployer) {
        this.warDeployer = warDeployer;
    }

    /**
     * Starts the WAR web view installer. This will register the installer to receive callbacks for the relevant
     * deployments which it is required to handle.
     *
     */
    public void start() {
        warDeployer.registerListener(this);
    }

    /**
     * Stops the WAR web view installer. This will unregister the installer so that it is no longer called back for
     * deployments.
     *
     */
    public void stop() {
        warDeployer.unregisterListener(this);
    }

    /**
     * Accepts only URLs.
     */
    public boolean accepts(Object o) {
        // Any URL is accepted here; the callbacks below receive WebApplication objects and do not
        // use this check.
        return o instanceof URL;
    }

    /**
     * Installs the WAR web view in the platform.
     *
     * @param webApplication
     *            the web application to install
     * @exception DeploymentException
     *                if any exception occurs whilst installing the WAR
     */
    @SystemMethod
    public void deploy(WebApplication webApplication) throws DeploymentException {
        try {

            log.trace("Installing: " + webApplication);

            // The registration is keyed by the WAR's file name, and undeploy unregisters by that
            // same name, so both must derive it from the same URL.
            WebViewRegistration webViewRegistration = getWebViewRegistration(webApplication.getWarUrl());
            webViewConfigurationManager.registerWebView(webViewRegistration);

            log.trace("Installed:  " + webApplication);

        } catch (Exception e) {
            throw new DeploymentException("Error installing WebView", e);
        }

    }

    public void undeploy(WebApplication webApplication) throws DeploymentException {

        try {

            log.trace("Uninstalling: " + webApplication);

            // Only the file name is used as the key, so two WARs with the same name in different
            // directories would map to one registration.
            File file = new File(webApplication.getWarUrl().getFile());

            webViewConfigurationManager.unregisterWebView(file.getName());

            log.trace("Uninstalled:  " + webApplication);

        } catch (Exception e) {
            // Any failure, including a null URL, is wrapped so the deployer sees a single
            // DeploymentException type.
            throw new DeploymentException("Error installing WebView", e);
        }
    }

    /**
     * Extract the web application module configuration metadata from the WAR file.
     *
     * @param webUrl
     *            the location of the WAR file
     * @return the web application custom configuration object found within the WAR file, or null if it does not exist.
     * @throws Exception
     *             if anything goes wrong reading the metadata
     */
    private WebViewRegistration getWebViewRegistration(URL webUrl) throws Exception {

        File warFile = new File(webUrl.getFile());

        JarFile war = null;
        InputStream is = null;
        WebViewRegistration webViewRegistration = null;
        try {
            // open the war file
            war = new JarFile(warFile);

            // get the metadata file from the web application
            ZipEntry webViewMetadataEntry = findMetadataEntry(war);

            // A WAR without the metadata file yields null, which is passed on to registerWebView
            // unchanged.
            if (webViewMetadataEntry != null) {

                is = war.getInputStream(webViewMetadataEntry);

                // use jackson to deserialise the metadata entry into the Web Application object
                webViewRegistration = objectMapper.readValue(is, WebViewRegistration.class);

                // set the name as the file name of the war file
                webViewRegistration.setName(warFile.getName());
            }

        } finally {

            // The stream is closed before the JarFile it came from. A failure closing the stream
            // skips closing the archive, and either failure is only logged, so the parsed
            // registration is still returned.
            try {
                if (is != null) {
                    is.close();
                }
                if (war != null) {
                    war.close();
                }
            } catch (IOException e) {
                log.warn("Unable to close web archive");
            }
        }

        return webViewRegistration;
    }

    /**
     * Finds the metadata regardless of where it is present, being directly in META-INF or below another directory.
     *
     * @param war
     *            the war file to find the metadata in
     * @return the Metadata file entry, or null if it wasn't found
     */
    private ZipEntry findMetadataEntry(JarFile war) {


        // The exact META-INF path is tried first as a cheap lookup. The full entry scan below runs
        // only when that misses.
        ZipEntry webViewMetadataEntry = war.getEntry(WEB_VIEW_METADATA);


        if (webViewMetadataEntry == null) {

            Enumeration<JarEntry> e = war.entries();

            while (webViewMetadataEntry == null && e.hasMoreElements()) {

                JarEntry entry = e.nextElement();

                // This suffix match is case-insensitive and accepts any directory prefix, so
                // "WEB-INF/classes/META-INF/webview.json" also matches. The first such entry in
                // archive order wins.
                if (entry.getName().toLowerCase().endsWith(WEB_VIEW_METADATA.toLowerCase())) {
                    webViewMetadataEntry = entry;
                }
            }

        }

        return webViewMetadataEntry;
    }

}
