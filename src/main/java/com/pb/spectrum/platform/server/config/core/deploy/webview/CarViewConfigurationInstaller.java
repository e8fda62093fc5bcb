package com.pb.spectrum.platform.server.config.core.deploy.webview;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.api.webview.WebViewRegistration;
import com.pb.spectrum.platform.server.config.core.deploy.car.ConfigurationCarDeployment;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration installer for CAR views. This installer can install the webview.json entries as well as any other
 * javascript, less, css, etc included in the CAR-INF/views directory.
 */
public class CarViewConfigurationInstaller implements Installer {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(CarViewConfigurationInstaller.class);

    /** The name of the webview.json file */
    private static final String WEBVIEW_JSON = "webview.json";

    /** the name of this server */
    private static final String LOCAL_SERVER_NAME = "localhost";

    /**
     * The config service for web views.
     */
    private WebViewConfigurationManager webViewConfigurationManager;

    /**
     * Jackson object mapper to read the metadata file
     */
    private ObjectMapper objectMapper;

    /**
     * Set the web view configuration manager.
     *
     * @param webViewConfigurationManager
     *            the web view configuration manager.
     */
    public void setWebViewConfigurationManager(WebViewConfigurationManager webViewConfigurationManager) {
        this.webViewConfigurationManager = webViewConfigurationManager;
    }

    /**
     * Set the object mapper for reading json entries.
     *
     * @param objectMapper
     *            the object mapper.
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.g1.dcg.server.deploy.Installer#accepts(java.lang.Object)
     */
    public boolean accepts(Object data) {
        return data instanceof ConfigurationCarDeployment;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.g1.dcg.server.deploy.Installer#install(java.lang.Object)
     */
    @Override
    public void install(Object data) throws DeploymentException {

        try {

            ConfigurationCarDeployment configurationCarDeployment = (ConfigurationCarDeployment) data;

            // Ensure the package contains the views
            if (containsViewInfo(configurationCarDeployment.getUrl())) {
                // register web view
                WebViewRegistration webViewRegistration = loadWebView(configurationCarDeployment.getName(),
                        configurationCarDeployment.getUrl());
                // A views directory without webview.json still has its resources registered below;
                // only the web view entry is skipped.
                if (webViewRegistration != null) {
                    webViewConfigurationManager.registerWebView(webViewRegistration);
                }
                // register resources
                Set<CarViewResource> carViewResources = loadCarViewResources(configurationCarDeployment.getProductGroup(),
                        configurationCarDeployment.getName(), configurationCarDeployment.getUrl());
                webViewConfigurationManager.registerCarViewResources(carViewResources);
            }

        } catch (IOException e) {
            // IO failures, including an unreadable webview.json, are reported to the deployer as a
            // DeploymentException; other runtime failures propagate to the caller as they are.
            throw new DeploymentException("Unable to deploy car view: " + ((ConfigurationCarDeployment) data).getName(), e);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.g1.dcg.server.deploy.Installer#uninstall(java.lang.Object)
     */
    @Override
    public void uninstall(Object config) {
        // nothing to do
    }

    /**
     * Checks to see if the contents of this package appear to contain view configuration. To do this we simply check to
     * see that the folder CAR-INF/views exists.
     *
     * @param carUrl
     *            the package to check
     * @return true if the package contains view info, or false otherwise
     */
    private boolean containsViewInfo(URL carUrl) throws IOException {

        File carFileViewDirectory = new File(carUrl.getFile());

        String carFileViewPath = carFileViewDirectory.getCanonicalPath();

        // The canonical path drops any trailing separator, so one is added back before appending
        // the relative views path.
        if (!carFileViewPath.endsWith("/")) {
            carFileViewPath += "/";
        }

        File carFileViews = new File(carFileViewPath + WebViewConfigurationManager.CAR_INF_VIEWS);

        return carFileViews.exists();
    }

    /**
     * Reads the web view metadata from the view location. This will be defined by the webview.json in the CAR.
     *
     * @param name
     *            the name of the product,
     * @param viewsUrl
     *            the location of the CAR root.
     * @return the web view metadata, or null if no webview.json yet exists.
     * @throws IOException
     *             if an IO problem occurs accessing the metadata file
     */
    private WebViewRegistration loadWebView(String name, URL viewsUrl) throws IOException {

        // This path and the one in loadCarViewResources are built from the raw URL file part
        // without a separator check. They assume the CAR URL already ends with "/", unlike
        // containsViewInfo, which adds one.
        File webViewFile = new File(viewsUrl.getFile() + WebViewConfigurationManager.CAR_INF_VIEWS + WEBVIEW_JSON);

        if (!webViewFile.exists()) {
            // there is no webview.json file
            return null;
        }

        // read the webview.json file
        try (InputStream metadataStream = new FileInputStream(webViewFile)) {

            // use jackson to deserialise the metadata entry into the Web Application object
            WebViewRegistration webViewRegistration = objectMapper.readValue(metadataStream, WebViewRegistration.class);

            // set the name as the product name
            webViewRegistration.setName(name);
            return webViewRegistration;
        }

    }

    /**
     * Loads all the resources defined within this CAR file and returns them in a set. These files may be, for example,
     * less, js, html or json files.
     *
     * @param productGroup
     *            the product group for this CAR, or null for the default group.
     * @param product
     *            the product name for this CAR.
     * @param viewsUrl
     *            the root of the files.
     * @return a set of car view resources, or null if the views directory doesn't exist.
     * @throws IOException
     *             if an IO error occurs when accessing the files.
     */
    private Set<CarViewResource> loadCarViewResources(String productGroup, String product, URL viewsUrl) throws IOException {

        File webViewDirectory = new File(viewsUrl.getFile() + WebViewConfigurationManager.CAR_INF_VIEWS);

        if (!webViewDirectory.exists()) {
            // the web views directory doesn't yet exist
            return null;
        }

        // A null group is stored as "Other Services", so resources always carry a non-null product
        // group.
        productGroup = productGroup != null ? productGroup : "Other Services";

        return loadFiles(productGroup, product, webViewDirectory, webViewDirectory);
    }

    /**
     * This method will recursively load resources from directories starting at the specified "dir" and returns a set of
     * CarViewResource objects. When called recursively, parameter dir is set to the child directory. The parameter
     * "root" is the views directory of the car package. This root value will be used to generate the path of all
     * resources in all subdirectories.
     *
     * @param productGroup
     *            the product group this resource belongs to.
     * @param product
     *            the product this resource belongs to.
     * @param root
     *            the root of the set of this file. This is used to build the path of a resource.
     * @param dir
     *            the directory to scan.
     * @return a set of car view resources from this directory. If this directory contains no files then an empty set is
     *         returned.
     * @throws IOException
     *             if an IO problem occurs whilst reading the resources.
     */
    private Set<CarViewResource> loadFiles(String productGroup, String product, File root, File dir) throws IOException {

        assert dir != null : "dir cannot be null";

        Set<CarViewResource> resources = new HashSet<>();

        File[] files = dir.listFiles();

        // listFiles returns null when dir is not a readable directory, so that case yields an
        // empty set instead of a failure.
        if (files == null) {
            return Collections.emptySet();
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                // generate the path of the file from the root

                String path = file.getCanonicalPath().substring(root.getCanonicalPath().length()).replace('\\', '/');

                String contents = readResource(file);

                CarViewResource resource = new CarViewResource(product, productGroup, LOCAL_SERVER_NAME, path, contents);

                logger.debug("Adding resource: {}", resource);

                resources.add(resource);
            } else {
                // this directory needs to be recursed
                resources.addAll(loadFiles(productGroup, product, root, file));
            }

        }

        return resources;
    }

    /**
     * Reads the resource from the filesystem as a string.
     *
     * @param file
     *            the resource to load
     * @return the resource as a string.
     * @throws IOException
     *             if a problem occurs when reading the resource.
     */
    private String readResource(File file) throws IOException {

        final String JSON_EXTENSION = ".json";
        final String UTF_8 = "UTF-8";

        Reader reader = null;

        try {

            // JSON files are read using UTF-8
            if (file.getName().toLowerCase().endsWith(JSON_EXTENSION)) {
                reader = new InputStreamReader(new FileInputStream(file), UTF_8);
            } else {
                reader = new FileReader(file);
            }

            Writer writer = new StringWriter();

            IOUtils.copy(reader, writer);

            return writer.toString();

        } finally {
            // If the reader was never opened, it is still null here; closeQuietly ignores null and
            // any close error.
            IOUtils.closeQuietly(reader);
        }

    }
}
