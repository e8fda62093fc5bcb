/*
 * Builds CAR archives on the fly, compiling test classes straight into them, drops them into one
 * shared temporary folder and checks what the deployment service registers. Before all tests, one
 * CAR is deployed carrying stages, an activity, a file server, drivers, types, a product module,
 * components, reports, templates, entity types, connection metadata and a web view. Each test then
 * reads either the parsed deployment or the managers that installers and bean post-processors
 * filled. Later tests drop more CARs into the same folder, scan, and delete them again after
 * checking. Every name carries a short random suffix, so the shared server beans keep this run's
 * registrations apart.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.DeploymentService;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.stage.Settings;
import com.pb.spectrum.api.datasource.DeployedJdbcDriver;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.deploy.car.CarDeployer;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.RESTServiceExposure;
import com.pb.spectrum.platform.server.config.api.webview.CarViewResource;
import com.pb.spectrum.platform.server.config.core.FlowFixtures;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.deploy.jdbc.DeployedDriverConfigurationPostProcessor;
import com.pb.spectrum.platform.server.config.core.metadata.entity.EntityTypeConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.validation.rest.RESTAdapterConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.loader.StageSettingsLoader;
import com.pb.spectrum.platform.server.config.core.type.TypeConfigurationManager;
import com.pb.spectrum.platform.server.config.core.webview.WebViewConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platformsdk.webservice.annotations.WebServiceInputAdapterValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarDeploymentTest {
    /**
     * Carries the input adapter validator annotation but implements no validator interface; the
     * bad CAR names it to show that such a CAR is refused.
     */
    @WebServiceInputAdapterValidator
    public static class NotAValidator {
    }

    /**
     * Eight characters of a random UUID are appended to registered names, so they don't collide
     * with names left by earlier runs or other tests.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    static final String CAR = "TestCar" + RUN;
    static final String GROUP = "Test Group " + RUN;
    /**
     * It is static, so the one folder and the CAR dropped into it serve every test; JUnit removes
     * it after the class.
     */
    @TempDir
    static Path folder;
    static DeploymentService service;
    /**
     * Holds the parsed deployment of the main CAR, set once in dropTheCar and read by the tests.
     */
    static ConfigurationCarDeployment deployment;

    static <T> T bean(String name, Class<T> type) {
        return ServerContext.bean(name, type);
    }

    /**
     * Zips alternating entry names and contents into name.car directly in the scanned folder, so
     * the next scan picks it up.
     */
    static Path car(String name, String... namesAndContents) throws IOException {
        return FlowFixtures.zip(folder.resolve(name + ".car"), namesAndContents);
    }

    /**
     * Wraps bean definitions in a Spring beans root with the default namespace; the CAR's
     * beanregistry.xml and configuration.xml are written this way.
     */
    static String beans(String body) {
        return "<beans xmlns=\"http://www.springframework.org/schema/beans\">" + body + "</beans>";
    }

    /**
     * The id equals the class name; for example, bean("carclasses.CarStage") gives a bean with id
     * and class both carclasses.CarStage.
     */
    static String bean(String className) {
        return "<bean id=\"" + className + "\" class=\"" + className + "\"/>";
    }

    /** Compiles the classes (simple name, then source), of package carclasses, into the CAR file only. */
    static Path withClasses(Path car, String... namesAndSources) throws IOException {
        // Sources go to a throwaway directory; names and sources alternate in the varargs, and
        // each source gets the carclasses package line prepended.
        Path sources = Files.createTempDirectory("car-sources");
        List<File> files = new ArrayList<>();
        for (int i = 0; i < namesAndSources.length; i += 2) {
            files.add(Files.writeString(sources.resolve(namesAndSources[i] + ".java"), "package carclasses;\n" + namesAndSources[i + 1]).toFile());
        }
        // This needs a JDK at test time, because a runtime without a compiler returns null here.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Opens the CAR as a zip file system; closing it at the end of this try writes the
        // compiled classes back into the archive.
        try (FileSystem zip = FileSystems.newFileSystem(car); StandardJavaFileManager manager = javac.getStandardFileManager(null, null, null)) {
            // Class files land at the archive root, so carclasses/CarStage.class sits beside
            // META-INF and CAR-INF and is absent from the test classpath.
            manager.setLocationFromPaths(StandardLocation.CLASS_OUTPUT, List.of(zip.getPath("/")));
            // Compiles against the test JVM's classpath so the platform annotations and interfaces
            // resolve; the assertion fails the setup if any source does not compile.
            assertTrue(javac.getTask(null, manager, null, List.of("-classpath", System.getProperty("java.class.path")), null,
                manager.getJavaFileObjectsFromFiles(files)).call());
        } finally {
            // This runs even when compilation fails, so no source directory is left behind.
            FileUtils.deleteDirectory(sources.toFile());
        }
        return car;
    }

    /**
     * Builds a DeployedJdbcDriver bean with the given name, the org.h2.Driver class, a
     * jdbc:h2:${db} template and the single driver path.
     */
    static String driver(String name, String path) {
        return "<bean id=\"" + name + "\" class=\"com.pb.spectrum.api.datasource.DeployedJdbcDriver\"><property name=\"name\" value=\"" + name
            + "\"/><property name=\"jdbcDriverClassName\" value=\"org.h2.Driver\"/><property name=\"connectionStringTemplate\" value=\"jdbc:h2:${db}\"/>"
            + "<property name=\"driverPaths\"><list><value>" + path + "</value></list></property></bean>";
    }

    @BeforeAll
    static void dropTheCar() throws Exception {
        // The manifest supplies version 1.2.3, the vendor and the title GROUP that later checks
        // expect. beanregistry.xml names the three compiled classes. configuration.xml defines a
        // driver whose jar is packed in the CAR, a driver whose path does not exist, a Point type
        // and a product module with a unix property. The component file gives CompStage the table
        // Orders, which its schema must list.
        withClasses(car(CAR, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Version: 1.2.3\nImplementation-Vendor: Acme\nImplementation-Title: " + GROUP + "\n",
            "META-INF/deploy/beanregistry.xml", beans(bean("carclasses.CarStage") + bean("carclasses.CarFileServer") + bean("carclasses.CarActivity")),
            "META-INF/deploy/configuration.xml", beans(driver("CarDrv" + RUN, "${user.dir}/cars/" + CAR + "/lib/driver.jar")
                + driver("MissingDrv" + RUN, "/no/such/driver.jar")
                + "<bean class=\"com.pb.spectrum.platform.server.config.api.type.TypeConfiguration\"><property name=\"name\" value=\"carpoint" + RUN
                + "\"/><property name=\"typeClassname\" value=\"java.awt.Point\"/></bean>"
                + "<bean class=\"com.g1.dcg.component.remote.ProductResourceSpecification\"><property name=\"name\" value=\"CarModule" + RUN
                + "\"/><property name=\"label\" value=\"Car module\"/><property name=\"maxActive\" value=\"2\"/><property name=\"maximumMemory\" value=\"512\"/>"
                + "<property name=\"unixJavaProperties\"><map><entry key=\"os\" value=\"unix\"/></map></property></bean>"),
            "lib/driver.jar", "jar",
            "CAR-INF/components/c.xml", "<component><stage name=\"CompStage" + RUN + "\"><table>Orders</table></stage></component>",
            "CAR-INF/reports/tables.xml", "<tables><table name=\"Orders\"/><table name=\"Customers\"/></tables>",
            "CAR-INF/reports/r.jrxml", "<jasperReport name=\"r\"/>",
            "CAR-INF/templates/f.df", "<dataflow/>",
            "CAR-INF/entitytypes/entities.json", "[{\"name\":\"CarEntity" + RUN + "\"}]",
            "CAR-INF/connections/rcm.xml", "<resourceConnectionMetadata><connectionType>Car Test FS</connectionType></resourceConnectionMetadata>",
            "CAR-INF/views/webview.json", "{\"productName\":\"" + CAR + "\"}",
            "CAR-INF/views/js/app.js", "console.log('car')"),
            "CarStage", "@com.g1.dcg.stage.annotations.DataflowStage(name = \"CarTestStage\", isService = true, settingsClass = CarSettings.class,"
                + " exposureSettings = @com.g1.dcg.stage.annotations.ExposureSetting(name = \"REST.GET.Enabled\", value = \"true\")) public class CarStage {}",
            "CarSettings", "public class CarSettings implements com.g1.dcg.stage.Settings { public com.g1.dcg.stage.ValidationResults initialize(String s) {"
                + " return com.g1.dcg.stage.ValidationResults.emptyResults(); } }",
            "CarFileServer", "@com.pb.spectrum.api.fileserver.StreamServer(label = \"Car Test FS\", name = \"cartestfs\", isInternal = true) public class CarFileServer {}",
            "CarActivity", "@com.g1.dcg.activity.ActivityFactoryMetadata(type = \"CarTestActivity\", split = true) public class CarActivity {}");
        // The service is built once on the shared folder and kept for the tests that drop more
        // CARs and scan again.
        service = ServerContext.deploymentService(folder);
        service.scan();
        // The deployment is looked up by the CAR's base name and cast so the tests can read its
        // parsed metadata lists.
        deployment = (ConfigurationCarDeployment) bean("carDeployer", CarDeployer.class).getDeployment(CAR);
    }

    /** Installers remove nothing on undeploy; the shared program drops the test's file-server type here. */
    @AfterAll
    static void dropTheFileServerType() throws Exception {
        // The type key pairs the file server factory class with the label from CarFileServer's
        // annotation, the same key the installer test checks.
        bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManager.class)
            .unregisterResourceConnection(new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), "Car Test FS"));
    }

    @Test
    void aDroppedCarIsReadAndItsContextGetsThePlatformServices() {
        assertNotNull(deployment);
        // CarTestStage comes from the annotation on the compiled CarStage; its product group is
        // the manifest title, and its first exposure comes from the REST.GET.Enabled exposure
        // setting.
        StageMetadata annotated = deployment.getStageMetadatas().stream().filter(s -> s.getName().equals("CarTestStage")).findFirst().orElseThrow();
        assertEquals(GROUP, annotated.getProductGroup());
        assertInstanceOf(RESTServiceExposure.class, annotated.getServiceExposures().get(0));
        // CompStage comes from CAR-INF/components/c.xml; it takes the manifest version, a schema
        // named after the stage plus Schema, and the one table listed there.
        StageMetadata component = deployment.getStageMetadatas().stream().filter(s -> s.getName().equals("CompStage" + RUN)).findFirst().orElseThrow();
        assertEquals("1.2.3", component.getVersion().getVersion());
        assertEquals("CompStage" + RUN + "Schema", component.getSchema().getName());
        assertEquals(List.of("Orders"), component.getSchema().getTables());
        // The activity type and its split capability come from the ActivityFactoryMetadata
        // annotation on CarActivity.
        assertEquals("CarTestActivity", deployment.getActivityMetadatas().get(0).getType());
        assertTrue(deployment.getActivityMetadatas().get(0).getActivityInterface().isSplitCapable());
        // The dataflow template takes its vendor and version from the manifest, not from its own
        // file.
        assertEquals("Acme", deployment.getDataflowTemplateSpecifications().iterator().next().getVendor());
        assertEquals("1.2.3", deployment.getDataflowTemplateSpecifications().iterator().next().getVersion());
        assertEquals("CarEntity" + RUN, deployment.getEntityTypeDefinitions().get(0).getName());
        // Only one report template definition is expected from the two files packed under
        // CAR-INF/reports.
        assertEquals(1, deployment.getReportTemplateDefinitions().size());
        assertEquals(List.of("Car Test FS"), deployment.getResourceConnectionMetadata().getConnectionTypes());
        // The CAR's own application context must hand out the server's very EntityManager under
        // Platform.EntityManager, and it is named after the CAR plus Configuration.
        assertSame(bean("entityManager", EntityManager.class), deployment.getAppContext().getBean("Platform.EntityManager"));
        assertEquals(CAR + "Configuration", deployment.getAppContext().getDisplayName());
    }

    @Test
    void theInstallersRegisterTheCarsStagesEntityTypesFileServersAndViews() throws Exception {
        // Sets a logged-in user before the managers are queried.
        FlowFixtures.login("car-admin");
        StageConfigurationManager stages = bean("stageConfigurationManager", StageConfigurationManager.class);
        assertNotNull(stages.getStage("CarTestStage"));
        // Loading settings for the stage must create CarSettings through the class loader
        // registered under the CAR's name, since that class exists only inside the CAR.
        Settings settings = bean("stageSettingsLoader", StageSettingsLoader.class).loadSettings(stages.getStage("CarTestStage"), "s", "s", "x", true);
        assertEquals("carclasses.CarSettings", settings.getClass().getName());
        assertSame(bean("classLoaderManager", ClassLoaderManager.class).getNamedClassLoader(CAR), settings.getClass().getClassLoader());
        assertNotNull(stages.getStage("CompStage" + RUN));
        assertNotNull(bean("entityTypeConfigurationManager", EntityTypeConfigurationManager.class).getEntityType("CarEntity" + RUN));
        ResourceConnectionConfigurationManager connections = bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManager.class);
        ResourceConnectionType fs = new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), "Car Test FS");
        // The file server type is keyed by the factory class plus the annotation's label, and its
        // definition is found by the annotation's name cartestfs.
        assertNotNull(connections.getResourceConnectionDescriptor(fs));
        assertNotNull(connections.getResourceConnectionDefinitionByName(fs, "cartestfs"));
        WebViewConfigurationManager views = bean("webViewConfigurationManager", WebViewConfigurationManager.class);
        // Builds the URL for /js/app.js in this CAR's view and must read back exactly the script
        // text that was packed.
        assertEquals("console.log('car')", views.readResource(new CarViewResource(CAR, GROUP, "localhost", "/js/app.js", null).toUrl()).getContents());

        // Each of the four installers must refuse the arbitrary key x; the installer's bean name
        // serves as the failure message.
        for (String installer : new String[] {"stageConfigurationInstaller", "entityTypeInstaller", "fileServerConfigurationInstaller", "carViewConfigurationInstaller"}) {
            assertFalse(bean(installer, com.g1.dcg.server.deploy.Installer.class).accepts("x"), installer);
        }
    }

    @Test
    void thePostProcessorsRegisterTheCarsTypesValidatorsDriversAndModulesUntilTheCarIsRemoved() throws Exception {
        TypeConfigurationManager types = bean("typeConfigurationManager", TypeConfigurationManager.class);
        RESTAdapterConfigurationManager adapterManager = bean("adapterConfigurationManager", RESTAdapterConfigurationManager.class);
        JdbcDataSourceConfigurationManager jdbc = bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManager.class);
        assertEquals(java.awt.Point.class, types.getTypeClass("carpoint" + RUN));
        // The driver whose path points into the deployed CAR is registered with a URL ending in
        // lib/driver.jar, while the driver whose path does not exist is not registered at all.
        assertTrue(jdbc.getDriverByName("CarDrv" + RUN).getDriverURLs().get(0).getURL().endsWith("lib/driver.jar"));
        assertNull(jdbc.getDriverByName("MissingDrv" + RUN));
        // Runs the driver post-processor directly with a ModuleInfo whose properties map carLib
        // plus the suffix to the CAR's lib folder, so the ${...} placeholder in the path resolves
        // from module properties.
        DeployedJdbcDriver moduleDriver = new DeployedJdbcDriver();
        moduleDriver.setName("ModuleDrv" + RUN);
        moduleDriver.setDriverPaths(List.of("${carLib" + RUN + "}/driver.jar"));
        new DeployedDriverConfigurationPostProcessor(jdbc, new ModuleInfo(folder.toString(), Map.of("carLib" + RUN, System.getProperty("user.dir") + "/cars/" + CAR + "/lib")))
            .postProcessAfterInitialization(moduleDriver, "ModuleDrv" + RUN);
        assertTrue(jdbc.getDriverByName("ModuleDrv" + RUN).getDriverURLs().get(0).getURL().endsWith("lib/driver.jar"));
        assertNull(System.getProperty("carLib" + RUN), "module properties stay out of the system properties");
        // The product module from configuration.xml must carry its unixJavaProperties map, here os
        // set to unix, as its Java properties.
        assertTrue(bean("productResourceConfigurationManager", ProductResourceConfigurationManager.class).listProductResourceModules()
            .stream().anyMatch(m -> m.getName().equals("CarModule" + RUN) && "unix".equals(m.getJavaProperties().get("os"))));

        // A second CAR holding only configuration.xml, a compiled output adapter validator and a
        // second type, used to check registration on deploy and removal on delete.
        Path adapters = withClasses(car("Adapters" + RUN, "META-INF/deploy/configuration.xml", beans(bean("carclasses.CarValidator")
            + "<bean class=\"com.pb.spectrum.platform.server.config.api.type.TypeConfiguration\"><property name=\"name\" value=\"carshape" + RUN
            + "\"/><property name=\"typeClassname\" value=\"java.awt.Rectangle\"/></bean>")),
            "CarValidator", "@com.pb.spectrum.platformsdk.webservice.annotations.WebServiceOutputAdapterValidator public class CarValidator"
                + " implements com.pb.spectrum.platformsdk.webservice.OutputAdapterValidator { public String getName() { return \"CARTEST\"; }"
                + " public com.g1.dcg.stage.ValidationResults validate(com.g1.dcg.stage.metadata.StageInterface i) { return null; } }");
        service.scan();
        // The validator is found by the name its getName returns, and it is the class compiled
        // into this CAR.
        assertEquals("carclasses.CarValidator", adapterManager.getOutputAdapterValidator("CARTEST").getClass().getName());
        assertEquals(java.awt.Rectangle.class, types.getTypeClass("carshape" + RUN));
        assertNotNull(bean("carDeployer", CarDeployer.class).getDeployment("Adapters" + RUN), "a CAR without views, entities or stages deploys");
        // Deleting the CAR and scanning again must take back both the type and the validator.
        Files.delete(adapters);
        service.scan();
        assertNull(types.getTypeConfiguration("carshape" + RUN));
        assertNull(adapterManager.getOutputAdapterValidator("CARTEST"));
    }

    @Test
    void aCarWhoseValidatorDoesNotImplementItsInterfaceWhoseRegistryNamesAMissingClassOrWhoseWebViewIsUnreadableIsNotDeployed() throws Exception {
        // Three CARs that must each be refused: one names the annotated class that implements no
        // validator interface, one names a class that is not present, and one has malformed
        // webview.json.
        Path bad = car("Bad" + RUN, "META-INF/deploy/configuration.xml", beans(bean(NotAValidator.class.getName())));
        Path missing = car("Missing" + RUN, "META-INF/deploy/beanregistry.xml", beans(bean("carclasses.Missing")));
        Path badView = car("BadView" + RUN, "CAR-INF/views/webview.json", "{not json");
        // A single scan processes all three, and none of them may end up deployed.
        service.scan();
        assertNull(bean("carDeployer", CarDeployer.class).getDeployment("Bad" + RUN));
        assertNull(bean("carDeployer", CarDeployer.class).getDeployment("Missing" + RUN));
        assertNull(bean("carDeployer", CarDeployer.class).getDeployment("BadView" + RUN));
        // The files are removed and scanned again so these CARs don't stay in the shared folder
        // for other tests.
        Files.delete(bad);
        Files.delete(missing);
        Files.delete(badView);
        service.scan();
    }
}
