/*
 * Builds, when constructed, the deployable content a configuration CAR carries, whether the CAR is
 * an unpacked directory or an archive. The constructor reads the manifest for version and vendor.
 * It then runs a fixed sequence of build steps that fill the lists and fields returned by the
 * package-private getters. processEntry sorts entry paths into component, report, schema and
 * dataflow-template groups that later steps resolve against baseURL. A Spring context holding only
 * bean definitions is scanned for stage and activity annotations. Per-entry failures are logged
 * and skipped, while checked I/O or JAXB errors outside those loops abort construction with a
 * DeploymentException.
 */
package com.pb.spectrum.platform.server.config.core.deploy.car;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.activity.ActivityFactoryMetadata;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.pb.spectrum.platform.server.common.deploy.car.CarFile;
import com.pb.spectrum.platform.server.common.deploy.car.component.ComponentDeployment;
import com.pb.spectrum.platform.server.common.deploy.car.component.ComponentDeploymentBuilderFactory;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.Builder;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.config.api.connection.metadata.ResourceConnectionMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.core.deploy.stage.StageMetadataFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A concrete {@link CarFile} that is necessary for the deployment of a
 * configuration car.
 */
public class ConfigurationCarFile extends CarFile {

  private static final Logger logger = LoggerFactory.getLogger(ConfigurationCarFile.class);

  /**
   * Prefixes are joined with File.separator, so processEntry matches entry paths that use the
   * platform separator; on Unix, for example, a component entry must start with
   * CAR-INF/components/.
   */
  private static final String ENTITY_TYPE_META_DIR = "CAR-INF" + File.separator + "entitytypes" + File.separator;
  private static final String COMPONENT_DIR = "CAR-INF" + File.separator + "components" + File.separator;
  private static final String TEMPLATES_DIR = "CAR-INF" + File.separator + "templates" + File.separator;
  /**
   * Only paths under TEMPLATES_DIR ending with this extension become dataflow templates; other
   * files there are ignored.
   */
  private static final String DATAFLOW_EXTENSION = ".df";

  /**
   * Relative entry paths collected by processEntry; each is later resolved against baseURL by the
   * matching build step.
   */
  private List<String> reportTemplateEntries = new ArrayList<>();
  private List<String> dataflowTemplateEntries = new ArrayList<>();
  private List<String> componentEntries = new ArrayList<>();

  /**
   * These start empty, so a CAR lacking a kind of content yields an empty list rather than null;
   * buildEntityTypeDefinitions replaces its list outright, while the other steps append.
   */
  private List<EntityType> entityTypeDefinitions = new ArrayList<>();
  private List<StageMetadata> stageMetadatas = new ArrayList<>();
  private List<ActivityMetadata> activityMetadatas = new ArrayList<>();
  private List<DataflowTemplateSpecification> dataflowTemplates = new ArrayList<>();
  private List<ReportTemplateDefinition> reportTemplates = new ArrayList<>();

  /**
   * resourceConnectionMetadata stays null when no rcm.xml exists on disk, and carVersion stays
   * null when no manifest is found.
   */
  private ResourceConnectionMetadata resourceConnectionMetadata;
  private Version carVersion;
  private String displayVersion;

  /**
   * Holds only bean definitions from the CAR's bean registry files; the annotation scans load each
   * bean's class through this context's class loader instead of creating beans.
   */
  private GenericApplicationContext runtimeContext;

  ConfigurationCarFile(CarMetadata carMetadata,
      URL url,
      ClassLoader classLoader,
      ObjectMapper jsonObjectMapper,
      String version,
      String displayVersion) throws DeploymentException {
    super(carMetadata, url, classLoader, jsonObjectMapper);

    try {
      this.carMetaData = carMetadata;
      this.objectMapper = jsonObjectMapper;
      this.displayVersion = displayVersion;
      this.carClassLoader = classLoader;
      // url.getFile() is used as a local path, so the CAR must be reachable through the file
      // system whether it is a directory or an archive.
      this.carFile = new File(url.getFile());

      // A directory CAR is read in place and its manifest is optional; an archive gets a jar: base
      // URL, e.g. file:/d/x.car becomes jar:file:/d/x.car!/ with a Unix separator, so entry paths
      // resolve inside it.
      if (carFile.isDirectory()) {
        this.baseURL = url;
        File manifestFile = new File(this.carFile, CarFile.META_DIR + "MANIFEST.MF");
        if (manifestFile.exists()) {
          try (InputStream inputStream = new FileInputStream(manifestFile)) {
            this.manifest = new Manifest(inputStream);
          }
        }
      } else {
        this.baseURL = new URL("jar", "", url + "!" + File.separator);
        try (JarFile jarFile = new JarFile(this.carFile)) {
          this.manifest = jarFile.getManifest();
        }
      }

      // Without a manifest, neither carVersion nor vendor is set here.
      if (this.manifest != null) {
        String versionString = this.manifest.getMainAttributes().getValue("Implementation-Version");
        // When the manifest reports exactly the version passed in, the display form replaces it:
        // with version A and displayVersion B, a manifest value of A gives Version B, any other
        // value is kept, and a missing one becomes Unknown.
        if (version.equals(versionString)) {
          versionString = displayVersion;
        }
        this.carVersion = versionString != null ? new Version(versionString) : new Version("Unknown");

        String vendorString = this.manifest.getMainAttributes().getValue("Implementation-Vendor");
        this.vendor = vendorString != null ? vendorString : "UNKNOWN";
      }

      this.name = this.carMetaData.getName();

      logger.debug("CAR Name={} Version={}", name, carVersion);

      // Order matters: buildSchema must precede both stage builders because they attach carSchema,
      // and buildRuntimeContext must precede the annotated builders because they scan
      // runtimeContext.
      buildEntryLists();
      buildSchema();
      buildRuntimeContext();
      buildComponentStageMetadatas();
      buildAnnotatedStageMetadatas();
      buildAnnotatedActivityMetadatas();
      buildDataflowTemplateList();
      buildEntityTypeDefinitions();
      buildConnectionMetadata();
      buildReportTemplateDefinitions();

    } catch (IOException | JAXBException e) {
      // Checked I/O and JAXB failures are wrapped with the CAR URL; unchecked exceptions from the
      // build steps pass through unwrapped.
      throw new DeploymentException("Error creating CAR: " + url, e);
    }
  }

  /**
   * Each getter returns the field's own list, not a copy, so callers see and can change this CAR's
   * state.
   */
  List<EntityType> getEntityTypeDefinitions() {
    return entityTypeDefinitions;
  }

  List<StageMetadata> getStageMetadatas() {
    return stageMetadatas;
  }

  List<ActivityMetadata> getActivityMetadatas() {
    return activityMetadatas;
  }

  List<DataflowTemplateSpecification> getDataflowTemplates() {
    return dataflowTemplates;
  }

  List<ReportTemplateDefinition> getReportTemplates() {
    return reportTemplates;
  }

  ResourceConnectionMetadata getResourceConnectionMetadata() {
    return resourceConnectionMetadata;
  }

  GenericApplicationContext getRuntimeContext() {
    return runtimeContext;
  }

  private void buildSchema() throws IOException {
    // Runs only if processEntry recorded a path ending tables.xml under the report directory;
    // otherwise carSchema is left untouched.
    if (carSchemaEntry != null) {
      URL url = new URL(this.baseURL, this.carSchemaEntry);
      try (InputStream schemaStream = url.openStream()) {
        carSchema = new DataSchema(schemaStream);
      }
    }
  }

  // Helper for getEntityTypeDefinitions()
  private void buildEntityTypeDefinitions() throws IOException {
    // Resolved to a local file path, so entities.json is read only when it exists on disk; a
    // missing file keeps the empty list, while malformed JSON throws an IOException that aborts
    // construction.
    URL entityTypesUrl = new URL(this.baseURL, ENTITY_TYPE_META_DIR + "entities.json");
    File fileEntityTypes = new File(entityTypesUrl.getFile());
    if (fileEntityTypes.exists()) {
      this.entityTypeDefinitions = this.objectMapper.readValue(fileEntityTypes, new TypeReference<List<EntityType>>() {});
    }
  }

  // Helper for getStageMetadatas()
  private void buildComponentStageMetadatas() {
    // Each component has its own try, so a bad descriptor is logged with its URL (null if the URL
    // itself could not be built) and the remaining components still deploy.
    for (String path : this.componentEntries) {
      URL url = null;
      try {
        url = new URL(this.baseURL, path);

        Document document = getXMLDocument(url);

        Builder<ComponentDeployment> builder = ComponentDeploymentBuilderFactory.make(document, this.carMetaData);

        ComponentDeployment deployment = builder.build();

        deployment.getStageSpecifications().forEach(specification -> {
          // Component stages take carVersion from the manifest, whereas annotated stages get
          // displayVersion through StageMetadataFactory.
          specification.getMetadata().setVersion(carVersion);

          StageMetadata stageMetadata = specification.getMetadata();

          // The CAR-wide schema is narrowed to the tables the specification lists and named after
          // the stage, e.g. stage Foo gets FooSchema; with no schema or no table names the
          // metadata keeps whatever schema it already had.
          if (carSchema != null && specification.getTablenames() != null) {
            DataSchema stageSchema = carSchema.newInstance(specification.getTablenames());
            stageSchema.setName(specification.getMetadata().getName() + "Schema");
            stageMetadata.setSchema(stageSchema);
          }

          this.stageMetadatas.add(specification.getMetadata());
        });

      } catch (Exception e) {
        logger.error("Unable to deploy component: " + url, e);
      }
    }
  }

  // Helper for getStageMetadatas()
  private void buildAnnotatedStageMetadatas() {
    // One try covers the whole loop, so the first class that fails to load or convert stops all
    // remaining annotated stages and only the error is logged.
    try {
      assert this.runtimeContext.getClassLoader() != null : "context classLoader cannot be null";
      for (Map.Entry<String, BeanDefinition> entry : findBeanDefinitionsWithAnnotations(this.runtimeContext, DataflowStage.class).entrySet()) {
        BeanDefinition beanDefinition = entry.getValue();

        Class<?> stageClass = this.runtimeContext.getClassLoader().loadClass(beanDefinition.getBeanClassName());

        StageMetadataFactory stageMetadataFactory = new StageMetadataFactory("",
            carMetaData.getProductGroup(),
            carSchema,
            carMetaData,
            displayVersion);

        StageMetadata stageMetadata = stageMetadataFactory.createStageRegistration(stageClass);
        this.stageMetadatas.add(stageMetadata);
      }
    } catch (Exception e) {
      logger.error("Unable to deploy annotated stages", e);
    }
  }

  // Helper for getActivityMetadatas()
  private void buildAnnotatedActivityMetadatas() {
    // As with stages, a single failure ends the whole scan and is logged with the same message as
    // the stage scan.
    try {
      assert this.runtimeContext.getClassLoader() != null : "context classLoader cannot be null";
      for (Map.Entry<String, BeanDefinition> entry : findBeanDefinitionsWithAnnotations(this.runtimeContext, ActivityFactoryMetadata.class).entrySet()) {
        BeanDefinition beanDefinition = entry.getValue();

        Class<?> activityClass = this.runtimeContext.getClassLoader().loadClass(beanDefinition.getBeanClassName());

        ActivityFactoryMetadata activityFactoryMetadata = activityClass.getAnnotation(ActivityFactoryMetadata.class);
        ActivityMetadata metadata = new ActivityMetadata();
        // The activity is named by its bean name rather than its class, and the interface flags
        // set below are copied from the class's ActivityFactoryMetadata annotation.
        metadata.setName(entry.getKey());
        metadata.setType(activityFactoryMetadata.type());

        ActivityInterface activityInterface = new ActivityInterface();
        activityInterface.setDynamicInputs(activityFactoryMetadata.dynamicInput());
        activityInterface.setDynamicOutputs(activityFactoryMetadata.dynamicOutput());
        activityInterface.setSplitCapable(activityFactoryMetadata.split());
        activityInterface.setJoinCapable(activityFactoryMetadata.join());
        activityInterface.setRequireConfig(activityFactoryMetadata.requireConfig());

        metadata.setActivityInterface(activityInterface);

        this.activityMetadatas.add(metadata);
      }
    } catch (Exception e) {
      logger.error("Unable to deploy annotated stages", e);
    }
  }

  // Helper for getDataflowTemplates()
  private void buildDataflowTemplateList() {
    for (String path : this.dataflowTemplateEntries) {
      // input is closed in finally, outside the try-with-resources, so it is released even when
      // decoding or template parsing fails.
      InputStream input = null;
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        URL url = new URL(this.baseURL, path);
        input = new FileInputStream(url.getFile());
        IOUtils.copy(input, baos);
        // The whole file is buffered and decoded as UTF-8 before parsing; vendor and version then
        // come from the manifest values read in the constructor.
        String xml = new String(baos.toByteArray(), "UTF-8");

        DataflowTemplateSpecification dataflowTemplate = new DataflowTemplateSpecification(xml);
        dataflowTemplate.setVendor(this.vendor);
        dataflowTemplate.setVersion(this.carVersion.getVersion());

        this.dataflowTemplates.add(dataflowTemplate);
      } catch (Exception e) {
        logger.error("Error reading dataflow file", e);
      } finally {
        IOUtils.closeQuietly(input);
      }
    }
  }

  // Helper for getResourceConnectionMetadata()
  private void buildConnectionMetadata() throws MalformedURLException, JAXBException {
    // CONNECTION_META_DIR comes from CarFile; the file is read only if it exists on disk, and a
    // JAXB error here aborts construction instead of being logged.
    URL connectionMetadataUrl = new URL(this.baseURL, CONNECTION_META_DIR + "rcm.xml");
    File connectionMetadataFile = new File(connectionMetadataUrl.getFile());

    if (connectionMetadataFile.exists()) {
      JAXBContext ctx = JAXBContext.newInstance(ResourceConnectionMetadata.class);
      Unmarshaller unmarshaller = ctx.createUnmarshaller();
      this.resourceConnectionMetadata = (ResourceConnectionMetadata) unmarshaller.unmarshal(connectionMetadataFile);
    }
  }

  // Helper for getReportTemplates()
  private void buildReportTemplateDefinitions() {
    for (String path : this.reportTemplateEntries) {
      try {
        URL url = new URL(this.baseURL, path);

        // Templates are kept as raw bytes and marked Deployed; a failed read is logged and that
        // template skipped while the others continue.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream templateStream = url.openStream()) {
          IOUtils.copy(templateStream, output);
        }

        ReportTemplateDefinition reportTemplate = new ReportTemplateDefinition();
        reportTemplate.setTemplate(output.toByteArray());
        reportTemplate.setType(ReportType.Deployed);

        this.reportTemplates.add(reportTemplate);
      } catch (Exception e) {
        logger.error("Error reading report template file", e);
      }
    }
  }

  // Helper for getRuntimeContext()
  private void buildRuntimeContext() {

    // Looks in the base directory's META-INF/deploy; the filter has no wildcard so only
    // beanregistry.xml matches, and a missing directory makes listFiles return null, leaving the
    // context empty.
    File registryDir = new File(this.baseURL.getFile(), "META-INF/deploy");
    FileFilter registryFileFilter = new WildcardFileFilter("beanregistry.xml");
    File[] registryFiles = registryDir.listFiles(registryFileFilter);

    GenericApplicationContext applicationContext = new GenericApplicationContext();

    if (registryFiles != null) {
      for (File registryFile : registryFiles) {
        if (registryFile.exists()) {
          XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
          // Definitions load without XML validation and the context is not refreshed here, so only
          // definitions are registered and no bean is instantiated.
          xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
          xmlReader.loadBeanDefinitions("file:" + registryFile.getAbsolutePath());
        }
      }
    }

    this.runtimeContext = applicationContext;
  }

  // Override : CarFile
  @Override
  protected void processEntry(String path) {
    // Sorts by prefix into components, report directory and dataflow templates, ignoring anything
    // else; under the report directory .jrxml files become templates and a path ending tables.xml
    // becomes the schema entry, the last such path winning.
    if (path.startsWith(COMPONENT_DIR)) {
      this.componentEntries.add(path);
    } else if (path.startsWith(REPORT_DIR)) {
      if (path.endsWith(".jrxml")) {
        this.reportTemplateEntries.add(path);
      } else if (path.endsWith("tables.xml")) {
        this.carSchemaEntry = path;
      }
    } else if (path.startsWith(TEMPLATES_DIR) && path.endsWith(DATAFLOW_EXTENSION)) {
      this.dataflowTemplateEntries.add(path);
    }
  }

  /**
   * Loads each bean's class and keeps those carrying the annotation, keyed by bean name; a class
   * that cannot be loaded throws and ends the scan, and the HashMap gives the results no defined
   * order.
   */
  private Map<String, BeanDefinition> findBeanDefinitionsWithAnnotations(GenericApplicationContext context, Class<?> annotation) throws ClassNotFoundException {
    assert context.getClassLoader() != null : "classLoader cannot be null";

    Map<String, BeanDefinition> beans = new HashMap<>();
    for (String beanName : context.getBeanDefinitionNames()) {
      BeanDefinition beanDefinition = context.getBeanDefinition(beanName);

      Class beanClass = context.getClassLoader().loadClass(beanDefinition.getBeanClassName());
      if (beanClass.getAnnotation(annotation) != null) {
        beans.put(beanName, beanDefinition);
      }
    }

    return beans;
  }

  // Helper for the buildComponentStageMetadatas()
  private Document getXMLDocument(URL url) throws IOException, SAXException, ParserConfigurationException {
    // Reads the component descriptor from its local file path and parses it into a DOM through
    // XMLUtil.
    try (InputStream documentStream = new FileInputStream(url.getFile())) {
      return XMLUtil.createDocument(documentStream);
    }
  }
}
