/*
 * Manages product resources, which are named instances of a product module, on top of a persistent
 * store. Every create, read, update, delete and memory change is first checked against an ACL type
 * built as "DB Resource." plus the module label. A change is validated, stored, has its ACL entry
 * and stage metadata kept in step, and is then published to the runtime publisher. Nodes report
 * back through the resourceCreation and resourceRemoval callbacks, which record a status for each
 * node and, on a success, copy the deployed artifacts into the stored instance. Failed creates and
 * updates are undone by deleting and, for updates, recreating the previous configuration.
 */
package com.pb.spectrum.platform.server.config.core.resource.impl;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.server.security.RoleConstants;
import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.cluster.Status;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.cluster.ResourceStatusConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceRemovedEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Collaborators arrive through setters and are used without null checks, so all of them must be
 * set before initialize or any other operation is called.
 */
public class ProductResourceConfigurationManagerImpl implements
    ProductResourceConfigurationManager, Lifecycle, RoleConstants {

  private static final Logger logger = LoggerFactory.getLogger(ProductResourceConfigurationManager.class);
  /**
   * Used only when a singleton module declares a max-active count of zero or less. For example, 0
   * or -1 becomes 4, while 8 stays 8.
   */
  private static final int DEFAULT_MAX_ACTIVE = 4;

  /**
   * The single source of module metadata and instance data; every lookup and change in this class
   * reads or writes through it.
   */
  private ProductResourceConfigurationStore store;
  private StageConfigurationManager stageConfigurationManager;
  private ResourceStatusConfigurationManager resourceStatusConfigurationManager;
  private AclConfigurationManager aclConfigurationManager;
  private AclSecurityHelper aclSecurityHelper;
  private ProductEventRuntimePublisher eventDispatcher;
  private ProductResourceRuntimePublisher productResourceRuntimePublisher;
  /**
   * Keyed by createKey(product, module), for example "p:m". It is only read, in
   * listProductResourceDescriptors, where its set is merged with descriptors built from stored
   * configurations. The synchronized wrapper makes each single get or put call synchronized.
   */
  private Map<String, Set<ProductResourceDescriptor>> productResourceDescriptors = Collections
      .synchronizedMap(new HashMap<String, Set<ProductResourceDescriptor>>());

  public void setStageConfigurationManager(
      StageConfigurationManager stageConfigurationManager) {
    this.stageConfigurationManager = stageConfigurationManager;
  }

  public void setResourceStatusConfigurationManager(
      ResourceStatusConfigurationManager resourceStatusConfigurationManager) {
    this.resourceStatusConfigurationManager = resourceStatusConfigurationManager;
  }

  public void setProductResourceConfigurationStore(
      ProductResourceConfigurationStore store) {
    this.store = store;
  }

  public void setAclConfigurationManager(AclConfigurationManager mgr) {
    aclConfigurationManager = mgr;
  }

  public void setAclSecurityHelper(AclSecurityHelper helper) {
    aclSecurityHelper = helper;
  }

  public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  public void setProductResourceRuntimePublisher(
      ProductResourceRuntimePublisher runtimePublisher) {
    this.productResourceRuntimePublisher = runtimePublisher;
  }

  /**
   * Does no work; startup work happens in initialize.
   */
  public void start() {
    // do nothing
  }


  /**
   * Walks every stored instance and registers each of its stage metadata entries with the stage
   * manager, passing true. resourceCreationSuccess passes false for the same call.
   */
  public void initialize() throws Exception {
    this.store.listAll().forEach(instance -> {
      instance.getStageMetadatas().forEach(stageMetadata -> {
        this.stageConfigurationManager.registerStage(stageMetadata, true);
      });
    });
  }

  public void deinitialize() {
  }

  public void stop() {
    // do nothing
  }

  /**
   * Synchronized, so two registrations cannot interleave the exists check and the store.create of
   * the default instance. The ACL type and the integrator defaults are set up before the module is
   * stored. Checked store exceptions come out as an unchecked RuntimeException.
   */
  @Override
  public synchronized void register(ProductResourceModule desc) {
    try {
      ProductResourceProduct product = desc.getProduct();
      aclConfigurationManager
          .registerType("DB Resource." + desc.getLabel(),
              47, true);
      aclConfigurationManager.setSidDefaults("integrator", false,
          "DB Resource." + desc.getLabel(), 32);
      store.register(product.getName(), product.getLabel(), desc.getName(),
          desc.getLabel(), desc.isSingleton(), desc.getMaxActive(), desc.getMinimumMemory(),
          desc.getMaximumMemory(), desc.getVmargs(), desc.getJavaProperties(), desc.getEnvironmentVariables(),
          desc.getReplyTimeout());
      // Only singleton modules get an automatic instance, and only when no instance named
      // "default" is stored yet, so registering the same module again does not create a duplicate.
      if (desc.isSingleton() &&  !store.exists(product.getName(), desc.getName(), "default")) {
        // The module is read back from the store, so the new instance refers to the persisted
        // module rather than to the incoming descriptor.
        ProductResourceModule persistedModule = store.getModule(product.getName(), desc.getName());

        Map<String, String> properties = Collections.emptyMap();
        // For example, a declared max-active of 0 gives 4, and a declared 6 gives 6.
        int maxActive = desc.getMaxActive() > 0 ? desc.getMaxActive() : DEFAULT_MAX_ACTIVE;
        ProductResourceInstance singleInstance = new ProductResourceInstance(
            "default", maxActive, properties, desc.getMinimumMemory(),
            desc.getMaximumMemory(), desc.getVmargs(), desc.getJavaProperties(),
            desc.getEnvironmentVariables(), desc.getReplyTimeout(), persistedModule);
        // This path calls the store directly. It skips the permission check, the ACE creation and
        // the runtime publish that create() performs.
        store.create(singleInstance);
      }
    } catch (ProductResourceConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * When a resource with the same product, module and name already exists, nothing happens and no
   * exception is thrown. Any failure other than access denial triggers a compensating delete. That
   * delete needs DELETE permission and a known module.
   */
  @Override
  public void create(ProductResourceConfiguration resourceConfiguration)
      throws ProductResourceConfigurationException {
    try {
      checkConfiguration(resourceConfiguration);
      if (!store.exists(resourceConfiguration.getProduct(),
          resourceConfiguration.getModule(),
          resourceConfiguration.getName())) {
        logger.debug("Creating configuration {}", resourceConfiguration);
        String displayName = getModuleLabel(
            resourceConfiguration.getProduct(), resourceConfiguration.getModule());

        // The permission is checked for this resource name inside the module's type string, using
        // the CREATE mask.
        if (!aclConfigurationManager.hasPermission(
            resourceConfiguration.getName(), "DB Resource." + displayName, SpectrumPermission.CREATE.getMask())) {
          throw new AccessDeniedException("Not authorized to create resource");
        }

        clearOverridableFields(resourceConfiguration);
        store.create(convert(resourceConfiguration));
        // The ACE is created only after the instance is stored. If ACE creation or publishing
        // fails, the catch block deletes the stored instance again.
        aclConfigurationManager.createAce("DB Resource." + displayName,
            resourceConfiguration.getName());
        updateOverridableFields(resourceConfiguration);
        productResourceRuntimePublisher.createProductResource(resourceConfiguration);
      }
    } catch (AccessDeniedException e) {
      throw e;
    } catch (Throwable e) {
      logger.debug("Error creating DB Resource", e);
      Throwable rootCause = ThrowableUtil.getRootCause(e);
      // Rolls back a partial create. If this delete also fails, the delete error's root cause is
      // thrown instead of the original creation cause.
      try {
        delete(resourceConfiguration.getProduct(),
            resourceConfiguration.getModule(),
            resourceConfiguration.getName());
      } catch (Throwable deleteError) {
        logger.debug("Error deleting DB Resource due to error", deleteError);
        Throwable rootDeleteCause = ThrowableUtil.getRootCause(deleteError);
        throw new ProductResourceConfigurationException(rootDeleteCause, "Error deleting DB Resource "
            + resourceConfiguration.getProduct() + "/"
            + resourceConfiguration.getModule() + "/"
            + resourceConfiguration.getName()
            + " due to error");
      }
      // Reached only after the rollback delete succeeded. The message embeds the root cause's
      // message.
      throw new ProductResourceConfigurationException(rootCause, "Error creating DB Resource ["
          + rootCause.getMessage()
          + "]");
    }
  }

  @Override
  public void update(ProductResourceConfiguration resourceConfiguration)
      throws ProductResourceConfigurationException {
    checkConfiguration(resourceConfiguration);
    // Snapshot of the stored state, taken before any change so that a failed update can recreate
    // it. It sits outside the try, so a failure here propagates without any rollback.
    ProductResourceConfiguration currentConfiguration = convert(store.get(resourceConfiguration.getProduct(),
        resourceConfiguration.getModule(),
        resourceConfiguration.getName()));
    try {
      logger.debug("Updating configuration {}", resourceConfiguration);

      String displayName = getModuleLabel(
          resourceConfiguration.getProduct(), resourceConfiguration.getModule());

      if (!aclConfigurationManager.hasPermission(
          resourceConfiguration.getName(), "DB Resource." + displayName, SpectrumPermission.WRITE.getMask())) {
        throw new AccessDeniedException("Not authorized to update resource");
      }

      clearOverridableFields(resourceConfiguration);
      // Loaded before store.update so that the old stage metadata is still available to unregister
      // afterwards.
      ProductResourceInstance existingResourceInstance = store.get(resourceConfiguration.getProduct(),
          resourceConfiguration.getModule(),
          resourceConfiguration.getName());
      store.update(convert(resourceConfiguration));
      updateOverridableFields(resourceConfiguration);
      // Old stages are unregistered with the flag false. Registration happens again in
      // resourceCreationSuccess, when a node reports its deployed artifacts.
      existingResourceInstance.getStageMetadatas().forEach(stageMetadata -> {
        this.stageConfigurationManager.unregisterStage(stageMetadata, false);
      });
      productResourceRuntimePublisher.updateProductResource(resourceConfiguration);
    } catch (AccessDeniedException e) {
      throw e;
    } catch (Throwable e) {
      logger.debug("Error updating DB Resource", e);
      Throwable rootCause = ThrowableUtil.getRootCause(e);
      // Rollback replaces the resource with the snapshot. delete and create each run their own
      // permission checks and publish steps. If the replacement fails, the resource is deleted
      // once more and the replacement's root cause is thrown. Otherwise the original update's root
      // cause is thrown.
      try {
        delete(resourceConfiguration.getProduct(),
            resourceConfiguration.getModule(),
            resourceConfiguration.getName());
        create(currentConfiguration);
      } catch (Throwable replaceError) {
        logger.debug("Error replacing DB Resource due to error", replaceError);
        rootCause = ThrowableUtil.getRootCause(replaceError);
        delete(resourceConfiguration.getProduct(),
            resourceConfiguration.getModule(),
            resourceConfiguration.getName());
        throw new ProductResourceConfigurationException(rootCause,
            "Error replacing DB Resource due to error");
      }
      throw new ProductResourceConfigurationException(rootCause, "Error updating DB Resource");
    }
  }

  /**
   * The instance is read before deletion so its stage metadata can still be unregistered.
   * store.delete is called even when nothing is stored; only the stage step is skipped then. An
   * unknown module fails in getModuleLabel before the permission check.
   */
  @Override
  @Transactional
  public void delete(String product, String module, String name)
      throws ProductResourceConfigurationException {
    try {
      checkId(product, module, name);
      ProductResourceInstance existingResourceInstance = store.get(product, module, name);
      logger.debug("Deleting {}/{}/{}", product, module, name);

      String displayName = getModuleLabel(product, module);

      if (!aclConfigurationManager.hasPermission(
          name, "DB Resource." + displayName, SpectrumPermission.DELETE.getMask())) {
        throw new AccessDeniedException("Not authorized to delete resource");
      }
      store.delete(product, module, name);

      // The ACE is removed after the stored instance, mirroring create, which adds it after
      // storing.
      aclConfigurationManager.deleteAce("DB Resource."
          + displayName, name);

      ProductResourceIdentifier resourceId = new ProductResourceIdentifier(
          product, module, name);
      if (existingResourceInstance != null) {
        existingResourceInstance.getStageMetadatas().forEach(stageMetadata -> {
          // Stages are unregistered through unregisterResourceStage with true, unlike update,
          // which uses unregisterStage with false.
          this.stageConfigurationManager.unregisterResourceStage(stageMetadata, true);
        });
      }
      // The removal event is fired first, and the runtime publisher is told about the deletion
      // afterwards.
      eventDispatcher.fireEvent(new ProductResourceRemovedEvent(resourceId));
      productResourceRuntimePublisher.deleteProductResource(resourceId);
    } catch (AccessDeniedException e) {
      throw e;
    } catch (Throwable e) {
      logger.debug("Error creating DB Resource", e);
      Throwable rootCause = ThrowableUtil.getRootCause(e);
      throw new ProductResourceConfigurationException(rootCause);
    }
  }

  /**
   * Null sizes are stored as 0. The minimum-above-maximum check applies only when both are given
   * and the maximum is positive. For example, min 2048 and max 1024 is rejected, min 2048 and max
   * 0 is stored as is, and min null with max 512 is stored as 0 and 512.
   */
  @Override
  @Transactional
  public void setMemory(String product, String module, String name, Integer minimumMemory, Integer maximumMemory)
      throws ProductResourceConfigurationException {
    try {
      String displayName = getModuleLabel(product, module);

      if (!aclConfigurationManager.hasPermission(
          name, "DB Resource." + displayName, SpectrumPermission.WRITE.getMask())) {
        throw new AccessDeniedException("Not authorized to update resource");
      }

      // Permission is checked before the lookup, so an unknown module fails first in
      // getModuleLabel. The not-found exception is rewrapped by the catch below with itself as the
      // root cause.
      ProductResourceInstance instance = this.store.get(product, module, name);
      if (instance == null) {
        throw new ProductResourceConfigurationException(
            "Unable to find resource: " + product + "/" + module + "/" + name);
      }
      if (maximumMemory != null && minimumMemory != null && maximumMemory > 0 && minimumMemory > maximumMemory) {
        throw new ProductResourceConfigurationException(
            "Minimum memory cannot be higher than the maximum memory: min=" + minimumMemory + " max=" + maximumMemory);
      }
      instance.setMinimumMemory(minimumMemory != null ? minimumMemory : 0);
      instance.setMaximumMemory(maximumMemory != null ? maximumMemory : 0);
      this.store.update(instance);
      ProductResourceConfiguration resourceConfiguration = convert(instance);
      // Vmargs, properties and environment are taken from the module before publishing, unless the
      // instance is marked override.
      updateOverridableFields(resourceConfiguration);
      productResourceRuntimePublisher.updateProductResource(resourceConfiguration);
    } catch (AccessDeniedException e) {
      throw e;
    } catch (Throwable e) {
      logger.debug("Error updating DB Resource memory", e);
      Throwable rootCause = ThrowableUtil.getRootCause(e);
      throw new ProductResourceConfigurationException(rootCause);
    }
  }

  /**
   * Converts every stored instance of the module, then keeps only those the caller may see.
   */
  public Collection<ProductResourceConfiguration> listProductResourceConfigurations(String product,
      String module) throws ProductResourceConfigurationException {
    Collection<ProductResourceConfiguration> configs = this.store.list(product, module).stream()
        .map(this::convert).collect(Collectors.toList());
    return filterProductResourceConfigurationCollection(configs);
  }

  /**
   * Keeps a configuration when the caller has any one of READ, WRITE, DELETE or EXECUTE, checked
   * through aclSecurityHelper rather than the mask checks used elsewhere. A configuration whose
   * module cannot be resolved is logged and left out. Kept entries get module-level fields filled
   * in on the same objects.
   */
  private Collection<ProductResourceConfiguration> filterProductResourceConfigurationCollection(
      Collection<ProductResourceConfiguration> configList) {
    Collection<ProductResourceConfiguration> configs = new ArrayList<>();
    for (ProductResourceConfiguration config : configList) {
      try {
        String type = "DB Resource."
                + getModuleLabel(config.getProduct(), config.getModule());
        boolean hasPermission = aclSecurityHelper
            .hasPermission(config.getName(), type,
                ProductSecurityPermission.READ);
        hasPermission |= aclSecurityHelper.hasPermission(
            config.getName(), type,
            ProductSecurityPermission.WRITE);
        hasPermission |= aclSecurityHelper.hasPermission(
            config.getName(), type,
            ProductSecurityPermission.DELETE);
        hasPermission |= aclSecurityHelper.hasPermission(
            config.getName(), type,
            ProductSecurityPermission.EXECUTE);
        if (hasPermission) {
          configs.add(config);
          updateOverridableFields(config);
        }
      } catch (ProductResourceConfigurationException e) {
        logger.debug("Problem loading resource manager for: " + config);
      }
    }

    return configs;
  }

  /**
   * Status entries use the category "productResource", a key of product.module.name and the
   * reporting node. For example, product "p", module "m" and name "r" give the key "p.m.r".
   */
  public void resourceCreationStart(ProductResourceIdentifier id, String nodeId) {
    logger.info("Product Resource creation started: {} - {}", id, nodeId);
    resourceStatusConfigurationManager.setStatus(
        "productResource", createKey(id),
        nodeId, new Date(), Status.Starting, "");
  }

  /**
   * The outcome depends on the stored instance. Missing: Unavailable. Not yet updated: the
   * artifacts are copied in, stored, their stages registered, and the node marked Available.
   * Already updated: the stored and reported artifacts are compared, and the node is marked
   * Available only if they match.
   */
  public void resourceCreationSuccess(ProductResourceIdentifier id, ProductResourceArtifacts artifacts, String nodeId) {
    logger.info("Product Resource creation success: {}", artifacts);

    ProductResourceInstance productResourceInstance = store
        .get(id.getProduct(), id.getModule(), id.getName());
    if (productResourceInstance != null) {
      // In this branch the reporting node's version, expiration and stage metadata become the
      // stored values.
      if (!productResourceInstance.hasBeenUpdated()) {
        productResourceInstance.setVersionInfo(artifacts.getVersionInfo());
        productResourceInstance.setExpirationInfo(artifacts.getExpirationInfo());
        productResourceInstance.setStageMetadatas(artifacts.getStageMetadatas());
        try {
          store.update(productResourceInstance);
          // Stages are registered only after store.update succeeds. A store failure skips
          // registration and marks this node Unavailable with the exception message.
          productResourceInstance.getStageMetadatas().forEach(stageMetadata -> {
            this.stageConfigurationManager.registerStage(stageMetadata, false);
          });
          resourceStatusConfigurationManager.setStatus(
              "productResource", createKey(id), nodeId,
              new Date(), Status.Available, "");
          logger.debug("Product resource updated from first node");
        } catch (ProductResourceConfigurationException e) {
          resourceStatusConfigurationManager.setStatus(
              "productResource", createKey(id), nodeId, new Date(),
              Status.Unavailable, "Exception while updating status: "
                  + e.getMessage());
          logger.error("Unable to update product resource: {}", id);
        }
      } else if (Objects.equals(productResourceInstance.getStageMetadatas(), artifacts.getStageMetadatas())
          && Objects.equals(productResourceInstance.getVersionInfo(), artifacts.getVersionInfo())
          && Objects.equals(productResourceInstance.getExpirationInfo(), artifacts.getExpirationInfo())) {
        logger.debug("Product resource is consistent so no need to update");
        resourceStatusConfigurationManager.setStatus(
            "productResource", createKey(id), nodeId,
            new Date(), Status.Available, "");
      } else {
        // Builds an existing-versus-updated dump of the three compared values for the error log.
        // The status message itself stays short.
        StringBuffer buffer = new StringBuffer();
        buffer.append("existing stage metadata: [")
            .append(productResourceInstance.getStageMetadatas()).append("]\n")
                .append("updated stage metadata: [")
                    .append(artifacts.getStageMetadatas()).append("]\n")
                        .append("existing version info: [")
                            .append(productResourceInstance.getVersionInfo()).append("]\n")
                                .append("updated version info: [")
                                    .append(artifacts.getVersionInfo()).append("]\n")
                                        .append("existing expiration info: [")
                                            .append(productResourceInstance.getExpirationInfo()).append("]\n")
                                                .append("updated expiration info: [")
                                                    .append(artifacts.getExpirationInfo()).append("]\n");
        logger.error("Product resource instance is not consistent \n" + buffer.toString());
        resourceStatusConfigurationManager.setStatus(
            "productResource", createKey(id), nodeId, new Date(),
            Status.Unavailable, "Deployed artifacts do not match");
      }
    } else {
      logger.error("Unable to find product resource for status update: {}", id);
      resourceStatusConfigurationManager.setStatus(
          "productResource", createKey(id), nodeId, new Date(),
          Status.Unavailable, "Unable to find product resource for status update: " + id);
    }
  }

  /**
   * Marks the node Unavailable and passes the caller's message through unchanged.
   */
  public void resourceCreationFailed(ProductResourceIdentifier id, String nodeId,
      String message) {
    logger.info("Product Resource creation failure: {} - {}", id, message);
    resourceStatusConfigurationManager.setStatus("productResource",
        createKey(id), nodeId, new Date(), Status.Unavailable, message);
  }

  /**
   * Removes this node's status entry instead of setting a state, so a successfully removed
   * resource leaves no entry for that node.
   */
  public void resourceRemovalSuccess(ProductResourceIdentifier id, String nodeId) {
    logger.info("Product Resource removal success: {}", id);
    String key = createKey(id);
    resourceStatusConfigurationManager.removeStatus("productResource",
        key, nodeId);
  }

  /**
   * Keeps an Unavailable entry for the node, with the message prefixed, so the failed removal
   * stays visible.
   */
  public void resourceRemovalFailure(ProductResourceIdentifier id, String nodeId,
      String message) {
    logger.info("Product Resource removal failure: {} - {}", id, message);
    String key = createKey(id);
    resourceStatusConfigurationManager.setStatus("productResource", key,
        nodeId, new Date(),
        Status.Unavailable, "Unable to remove resource: " + message);
  }

  /**
   * Checks the store directly, with no ACL check.
   */
  @Override
  public boolean isProductResourceConfigurationExist(String product,
      String module, String name) {
    return store.get(product, module, name) != null;
  }

  /**
   * Returns the union of the cached descriptors for "product:module" and one descriptor for each
   * configuration the caller may see. Duplicates collapse according to the descriptor's equals. If
   * listing fails, only the cached descriptors are returned.
   */
  @Override
  public Collection<ProductResourceDescriptor> listProductResourceDescriptors(
      String product, String module) {
    Set<ProductResourceDescriptor> fullSet = new HashSet<ProductResourceDescriptor>();
    Set<ProductResourceDescriptor> descriptors = productResourceDescriptors
        .get(createKey(product, module));
    if (descriptors != null) {
      fullSet.addAll(descriptors);
    }
    try {
      List<ProductResourceConfiguration> configs = new ArrayList<>(listProductResourceConfigurations(product, module));
      for (ProductResourceConfiguration config : configs) {
        fullSet.add(new ProductResourceDescriptor(config.getName()));
      }
    } catch (ProductResourceConfigurationException e) {
      // do nothing, can't get resources;
    }
    return fullSet;
  }

  /**
   * This and the two listing methods below pass straight through to the store without any
   * permission filtering.
   */
  @Override
  public ProductResourceModule getModule(String product, String module)
      throws ProductResourceConfigurationException {
    return this.store.getModule(product, module);
  }

  @Override
  public Collection<ProductResourceModule> listProductResourceModules() {
    return this.store.listModules();
  }

  @Override
  public Collection<ProductResourceInstance> listProductResourceInstances()
      throws ProductResourceConfigurationException {
    return this.store.listAll();
  }

  /**
   * Requires READ permission. It returns null when the module exists but the named instance is not
   * stored, because convert maps null to null.
   */
  public ProductResourceConfiguration get(ProductResourceIdentifier resourceId)
      throws ProductResourceConfigurationException {
    String displayName = getModuleLabel(
        resourceId.getProduct(), resourceId.getModule());

    if (!aclConfigurationManager.hasPermission(
        resourceId.getName(), "DB Resource." + displayName, SpectrumPermission.READ.getMask())) {
      throw new AccessDeniedException("Not authorized to read resource");
    }
    return convert(store.get(
        resourceId.getProduct(), resourceId.getModule(), resourceId.getName()));
  }

  /**
   * Applies file overrides to every stored instance of the module. Each one gets the same merged
   * values and override set to true, which makes clearOverridableFields and
   * updateOverridableFields leave them alone from then on. When nothing differs from the module,
   * no instance is touched. No permission check is made.
   */
  @Transactional
  public void setOverrides(String product, String module, ProductResourceFileOverrides fileOverrides)
      throws ProductResourceConfigurationException {
    Collection<ProductResourceInstance> instances = this.store.list(product, module);
    ProductResourceModule existingModule = this.store.getModule(product, module);
    ProductResourceFileOverrides actualOverrides = getActualOverrides(fileOverrides, existingModule);
    if (actualOverrides != null) {
      for (ProductResourceInstance instance : instances) {
        instance.setEnvironmentVariables(actualOverrides.getEnvironmentVariables());
        instance.setJavaProperties(actualOverrides.getJavaProperties());
        instance.setMaximumMemory(actualOverrides.getMaximumMemory());
        instance.setMinimumMemory(actualOverrides.getMinimumMemory());
        instance.setVmargs(actualOverrides.getVmargs());
        instance.setOverride(true);
        logger.info("Overriding resource configuration for {}:{}:{}", instance.getProductName(),
            instance.getModuleName(), instance.getName());
        this.store.update(instance);
      }
    }
  }

  /**
   * Starts from the module's values and layers on the file values that differ. Maps are merged key
   * by key, with file keys winning. For example, module environment {A=1,B=2} with file {B=3}
   * gives {A=1,B=3}. Memory sizes are taken from the file only when positive and different.
   * Returns null when nothing was taken from the file.
   */
  private ProductResourceFileOverrides getActualOverrides(ProductResourceFileOverrides fileOverrides,
              ProductResourceModule existingModule) {
    ProductResourceFileOverrides actualOverrides = new ProductResourceFileOverrides();
    boolean updated = false;

    Map<String,String> env = new HashMap<>();
    if (existingModule.getEnvironmentVariables() != null) {
      env.putAll(existingModule.getEnvironmentVariables());
    }
    if (fileOverrides.getEnvironmentVariables() != null && !Objects.equals(fileOverrides.getEnvironmentVariables(),
            existingModule.getEnvironmentVariables())) {
      env.putAll(fileOverrides.getEnvironmentVariables());
      updated = true;
    }
    actualOverrides.setEnvironmentVariables(env);

    Map<String,String> javaProperties = new HashMap<>();
    if (existingModule.getJavaProperties() != null) {
      javaProperties.putAll(existingModule.getJavaProperties());
    }
    if (fileOverrides.getJavaProperties() != null && !Objects.equals(fileOverrides.getJavaProperties(),
            existingModule.getJavaProperties())) {
      javaProperties.putAll(fileOverrides.getJavaProperties());
      updated = true;
    }
    actualOverrides.setJavaProperties(javaProperties);

    // For example, a file maximum of 0 keeps the module's maximum, and a file maximum equal to the
    // module's also keeps it without marking the result updated.
    if (fileOverrides.getMaximumMemory() > 0 && !Objects.equals(fileOverrides.getMaximumMemory(),
            existingModule.getMaximumMemory())) {
      actualOverrides.setMaximumMemory(fileOverrides.getMaximumMemory());
      updated = true;
    } else {
      actualOverrides.setMaximumMemory(existingModule.getMaximumMemory());
    }

    if (fileOverrides.getMinimumMemory() > 0 && !Objects.equals(fileOverrides.getMinimumMemory(),
            existingModule.getMinimumMemory())) {
      actualOverrides.setMinimumMemory(fileOverrides.getMinimumMemory());
      updated = true;
    } else {
      actualOverrides.setMinimumMemory(existingModule.getMinimumMemory());
    }

    if (fileOverrides.getVmargs() != null && !Objects.equals(fileOverrides.getVmargs(),
            existingModule.getVmargs())) {
      actualOverrides.setVmargs(fileOverrides.getVmargs());
      updated = true;
    } else {
      actualOverrides.setVmargs(existingModule.getVmargs());
    }

    return updated ? actualOverrides : null;
  }

  /**
   * Replaces vmargs, Java properties and environment variables with the module's values for
   * non-override configurations. Memory sizes are not touched. A missing module raises an
   * unchecked IllegalStateException rather than the checked exception.
   */
  private void updateOverridableFields(ProductResourceConfiguration resourceConfiguration)
      throws ProductResourceConfigurationException {
    if (resourceConfiguration != null && !resourceConfiguration.isOverride()) {
      ProductResourceModule module = this.store.getModule(
          resourceConfiguration.getProduct(), resourceConfiguration.getModule());
      if (module == null) {
        throw new IllegalStateException(
            "Unable to find module metadata: "
                + resourceConfiguration.getProduct() + "/" + resourceConfiguration.getModule());
      }
      resourceConfiguration.setVmargs(module.getVmargs());
      resourceConfiguration.setJavaProperties(module.getJavaProperties());
      resourceConfiguration.setEnvironmentVariables(module.getEnvironmentVariables());
    }
  }

  /**
   * The counterpart of updateOverridableFields: it clears the same three fields, so only the
   * module holds them for non-override instances.
   */
  private void clearOverridableFields(ProductResourceConfiguration resourceConfiguration) {
    if (resourceConfiguration != null && !resourceConfiguration.isOverride()) {
      resourceConfiguration.setVmargs(null);
      resourceConfiguration.setJavaProperties(null);
      resourceConfiguration.setEnvironmentVariables(null);
    }
  }


  private void checkConfiguration(ProductResourceConfiguration config)
      throws ProductResourceConfigurationException {
    if (config == null) {
      throw new ProductResourceConfigurationException(
          "Cannot have null configuration");
    }
    checkId(config.getProduct(), config.getModule(), config.getName());
  }

  /**
   * Rejects only nulls; empty strings pass through to the store.
   */
  private void checkId(String product, String module, String name)
      throws ProductResourceConfigurationException {
    if (product == null) {
      throw new ProductResourceConfigurationException("Cannot have null product name");
    }
    if (module == null) {
      throw new ProductResourceConfigurationException("Cannot have null module name");
    }
    if (name == null) {
      throw new ProductResourceConfigurationException("Cannot have null resource name");
    }
  }

  /**
   * Groups each instance's expiration info under its module label. It then builds one entry per
   * module, named by the label, and adds that label's instance infos to it. Instances whose label
   * matches no listed module are dropped. Modules sharing a label each receive the same infos. No
   * permission filtering applies.
   */
  @Override
  public Collection<ExpirationInfo> getExpirationInfos()
      throws ProductResourceConfigurationException {
    Map<String, List<ExpirationInfo>> expirationInfoMap = new HashMap<>();
    Collection<ProductResourceInstance> productResourceInstances = this.listProductResourceInstances();
    productResourceInstances.forEach(instance -> {
      String displayName = instance.getModule().getLabel();
      List<ExpirationInfo> subExpirationInfos = expirationInfoMap.computeIfAbsent(displayName, k -> new ArrayList<>());

      try {
        ExpirationInfo info = instance.getExpirationInfo();
        if (info != null) {
          subExpirationInfos.add(info);
        }
      } catch (Exception e) {
        // A failure reading an instance's info is logged, and a placeholder entry with the current
        // date is added in its place, so the module entry still shows that instance.
        logger.debug("Error accessing version info for " + instance.getName(), e);
        ExpirationInfo info = new ExpirationInfo("Error accessing expiration info: " + instance.getName(),
            new Date());
        subExpirationInfos.add(info);
      }
    });
    List<ExpirationInfo> moduleExpirationInfos = this.listProductResourceModules().stream().map(module -> {
      return new ExpirationInfo(module.getLabel());
    }).collect(Collectors.toList());
    moduleExpirationInfos.forEach(expirationInfo -> {
      List<ExpirationInfo> instanceExpirationInfos = expirationInfoMap.get(expirationInfo.getName());
      if (instanceExpirationInfos != null) {
        instanceExpirationInfos.forEach(expirationInfo::add);
      }
    });
    return moduleExpirationInfos;
  }

  /**
   * The colon form keys the descriptor cache only. Status entries use the dotted form below.
   */
  private String createKey(String product, String module) {
    return product + ":" + module;
  }

  private String createKey(ProductResourceIdentifier identifier) {
    // Checked only when the JVM runs with assertions enabled. Otherwise a null identifier fails on
    // the first getter.
    assert identifier != null : "identifier cannot be null";
    return identifier.getProduct() + "." + identifier.getModule() + "."
        + identifier.getName();
  }

  /**
   * Used by every ACL check in this class, so an unknown product or module fails here, with a
   * checked exception, before any permission is evaluated.
   */
  private String getModuleLabel(String productName, String moduleName)
      throws ProductResourceConfigurationException {
    ProductResourceModule module = store.getModule(productName, moduleName);
    if (module == null) {
      throw new ProductResourceConfigurationException("Unable to find module: "
          + productName + "/" + moduleName);
    }
    return module.getLabel();
  }

  /**
   * Maps null to null. Otherwise it needs the instance's module and product to be set, since
   * product and labels are read from them. The override flag is carried over.
   */
  private ProductResourceConfiguration convert(ProductResourceInstance instance) {
    ProductResourceConfiguration configuration = null;
    if (instance != null) {
      String product = instance.getModule().getProduct().getName();
      String productLabel = instance.getModule().getProduct().getLabel();
      String module = instance.getModule().getName();
      String moduleLabel = instance.getModule().getLabel();
      String name = instance.getName();
      configuration = new ProductResourceConfiguration(product, productLabel,
          module, moduleLabel, name, instance.getProperties(),
          instance.getMaxActive(), instance.isOverride(),
          instance.getMinimumMemory(), instance.getMaximumMemory(), instance.getVmargs(),
          instance.getJavaProperties(), instance.getEnvironmentVariables(), instance.getReplyTimeout());
    }
    logger.debug("converted from: {} to {}", instance, configuration);
    return configuration;
  }

  /**
   * The module is resolved from the store, so labels in the configuration are ignored and an
   * unknown module raises an unchecked IllegalStateException. Stage metadata, version info and
   * expiration info are not set here.
   */
  private ProductResourceInstance convert(ProductResourceConfiguration configuration)
      throws ProductResourceConfigurationException {
    ProductResourceInstance instance = null;
    if (configuration != null) {
      ProductResourceModule module = store
          .getModule(configuration.getProduct(), configuration.getModule());
      if (module == null) {
        throw new IllegalStateException(
            "Unable to find module metadata: "
                + configuration.getProduct() + "/" + configuration.getModule());
      }
      instance = new ProductResourceInstance();
      instance.setName(configuration.getName());
      instance.setMaxActive(configuration.getMaxActive());
      instance.setProperties(configuration.getProperties());
      instance.setOverride(configuration.isOverride());
      instance.setMinimumMemory(configuration.getMinimumMemory());
      instance.setMaximumMemory(configuration.getMaximumMemory());
      instance.setVmargs(configuration.getVmargs());
      instance.setReplyTimeout(configuration.getReplyTimeout());
      instance.setJavaProperties(configuration.getJavaProperties());
      instance.setEnvironmentVariables(configuration.getEnvironmentVariables());
      instance.setModule(module);
    }
    logger.debug("converted from: {} to {}", configuration, instance);
    return instance;
  }
}
