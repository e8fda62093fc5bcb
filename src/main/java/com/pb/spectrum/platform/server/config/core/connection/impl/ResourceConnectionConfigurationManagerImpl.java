/*
 * Manages stored resource connection definitions and an in-memory registry of connection types,
 * checking permissions on most operations through the ACL configuration manager. The registry maps
 * each ResourceConnectionType to its descriptor, and a per-type permission is derived from it: a
 * descriptor with its own security type is checked under that type, and anything else is checked
 * under "Resource Connection." plus the name. Definition operations combine that per-type check
 * with the per-name check in the Spring security annotations. Creates and updates save through the
 * persistence manager and then pass a ResourceConnectionInfo to each metadata persister for the
 * type. Deletes notify persisters, delete the row and then drop the data-source ACE. Lookups
 * attach a securable type that lists the permissions the caller holds on the connection's type.
 */
package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionInfo;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionSecurableType;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.connection.ResourceConnectionPersistenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.acls.model.Permission;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for {@link com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager}.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=ResourceConnectionConfigurationManager", description = "Resource Connection Configuration Manager")
@PersistentManager
public class ResourceConnectionConfigurationManagerImpl implements ResourceConnectionConfigurationManager {
	private static final Logger logger = LoggerFactory.getLogger(ResourceConnectionConfigurationManager.class);
	private static final String OBJECT_TYPE = "DataSourceConfiguration";
	
	private ResourceConnectionPersistenceManager resourceConnectionPersistenceManager;
	private AclConfigurationManager aclConfigurationManager;
	private PlatformMetadataConfigurationManager platformMetadataConfigurationManager;	
	/**
	 * Maps a SpectrumPermission mask to the label that getSecurableType puts in a securable type's
	 * permission set; a granted mask with no entry adds a null label.
	 */
	private Map<Integer, String> permissionStrings;
	/**
	 * Registry of known connection types, set by setConnectionTypes and changed by
	 * registerResourceConnection and unregisterResourceConnection. A definition whose type is
	 * absent here is dropped from list results, and its type is checked only against the
	 * name-based ACL type.
	 */
	private Map<ResourceConnectionType, ResourceConnectionDescriptor> connectionTypes;

	/**
	 * Sets the {@link ResourceConnectionPersistenceManager}.
	 * @param resourceConnectionPersistenceManager {@link ResourceConnectionPersistenceManager}
	 */
	public void setResourceConnectionPersistenceManager(
			ResourceConnectionPersistenceManager resourceConnectionPersistenceManager) {
		this.resourceConnectionPersistenceManager = resourceConnectionPersistenceManager;
	}

	/**
	 * Sets the {@link AclConfigurationManager}.
	 * @param mgr {@link AclConfigurationManager}
	 */
	public void setAclConfigurationManager(AclConfigurationManager mgr) {
		this.aclConfigurationManager = mgr;
	}	
	
	/**
	 * Supplies the manager whose metadata persisters are told about saved and deleted definitions.
	 */
	public void setPlatformMetadataConfigurationManager(
			PlatformMetadataConfigurationManager platformMetadataConfigurationManager) {
		this.platformMetadataConfigurationManager = platformMetadataConfigurationManager;
	}

	/**
	 * Sets the permission strings.
	 * 
	 * @param strings
	 *            {@link Map}
	 */
	public void setPermissionStrings(final Map<Integer, String> strings) {
		this.permissionStrings = strings;
	}
	
	/**
	 * The map is stored as given, so register and unregister calls write straight into the
	 * caller's map.
	 */
	public void setConnectionTypes(final Map<ResourceConnectionType, ResourceConnectionDescriptor> connectionTypes) {
		this.connectionTypes = connectionTypes;
	}

	/**
	 * Starts the manager.
	 */
	public void start() {
		// Registers the ACL types named in the data-source checks; createAce and deleteAce for
		// definitions use the data-source type.
		aclConfigurationManager.registerType("Resource Connection.Data Source", 15, true);
		aclConfigurationManager.registerType("Resource Connection.Jdbc Driver", 15, true);
	}

	@Override
	@Transactional
	@PreAuthorize("hasPermission(#resourceConnectionDefinition.name, 'Resource Connection.Data Source', 'CREATE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#resourceConnectionDefinition.name", objectType = OBJECT_TYPE, tags = "Configuration")
	public void createConnectionDefinition(final ResourceConnectionDefinition resourceConnectionDefinition) throws ResourceConnectionConfigurationException {
		if(resourceConnectionDefinition == null) {
			throw new IllegalArgumentException("resourceConnectionDefinition cannot be null");
		}
		// Two checks apply: @PreAuthorize tests the definition name, while this line tests the
		// type-level permission derived from the descriptor or the name-based ACL type.
		if(!hasResourceConnectionTypePermission(resourceConnectionDefinition.getResourceConnectionType(), SpectrumPermission.CREATE)) {
			throw new AccessDeniedException("Not authorized to create resource");
		}		
		// Uniqueness is per name and type value, so the same name may exist under a different
		// type.
		if (resourceConnectionPersistenceManager.exists(resourceConnectionDefinition.getName(), resourceConnectionDefinition.getResourceConnectionType().getType())) {
			throw new DuplicateNameException("Connection named [" + resourceConnectionDefinition.getName() + "] already exists");
		}
		final ResourceConnectionDescriptor resourceConnectionDescriptor = getResourceConnectionDescriptor(resourceConnectionDefinition.getResourceConnectionType());
		// The saved instance, not the argument, supplies the name for the ACE and the data passed
		// to persisters.
		final ResourceConnectionDefinition savedResourceConnectionDefinition = resourceConnectionPersistenceManager.save(resourceConnectionDefinition, resourceConnectionDescriptor);
        // The ACE is keyed by the connection name under the data-source ACL type, the same pair
        // deleteAce uses when the definition is removed.
        aclConfigurationManager.createAce("Resource Connection.Data Source", savedResourceConnectionDefinition.getName());
        // Persisters are notified last, once the row and the ACE have been written.
        callPersistConnectionPersister(savedResourceConnectionDefinition);
  	
	}

	@Override
	public void createConnection(final ResourceConnectionType type, final String connectionName, final  Boolean readOnly, final Map<String, Serializable> options) throws ResourceConnectionConfigurationException {
		// Each option value is turned into text with toString, so a structured value is stored as
		// its string form; a null value makes toString throw NullPointerException.
		Map<String, String> defOptions = new HashMap<>();
		options.forEach((key, value) -> defOptions.put(key, value.toString()));
		// A random UUID becomes the id; the null, type-permission and duplicate checks all run in
		// createConnectionDefinition.
		createConnectionDefinition(new ResourceConnectionDefinition(UUID.randomUUID().toString(), connectionName, readOnly, type, defOptions));
	}

	/**
	 * Matches on the type name with case-sensitive equals over the list from
	 * listResourceConnectionDefinitions, which filter has already limited to registered,
	 * non-internal types the caller can read.
	 */
	public Collection<String> listConnectionNamesByType(final String resourceConnectionTypeName) {
		return listResourceConnectionDefinitions().stream()
				.filter(definition -> definition.getResourceConnectionType().getName().equals(resourceConnectionTypeName))
				.map(ResourceConnectionDefinition::getName)
				.collect(Collectors.toList());
	}

	@Override
	@ManagedOperation(description = "Deletes a resource connection")
	@ManagedOperationParameters({ @ManagedOperationParameter(name = "name", description = "Name of Connection"), @ManagedOperationParameter(name = "typeName", description = "typeName of Connection") })
	@Transactional
	@PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
	public void deleteConnectionDefinitionTypeName(final String name, final String typeName) throws ResourceConnectionConfigurationException {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		// Lookup is by type name; when nothing is found the call returns quietly and nothing is
		// deleted.
		final ResourceConnectionDefinition connection = resourceConnectionPersistenceManager.findByNameAndConnectionTypeName(name, typeName);
		if(connection!=null) {
			// Type-level DELETE can only be checked once the connection is found, because its type
			// comes from the stored definition.
			if(!hasResourceConnectionTypePermission(connection.getResourceConnectionType(), SpectrumPermission.DELETE)) {
				throw new AccessDeniedException("Not authorized to delete resource");
			}
			removeResourceConnectionDefinition(connection);
		}
	}
	
	@Override
	@ManagedOperation(description = "Deletes a resource connection")
	@ManagedOperationParameters({ @ManagedOperationParameter(name = "name", description = "Name of Connection"), @ManagedOperationParameter(name = "type", description = "Type of Connection") })
	@Transactional
	@PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
	public void deleteConnectionDefinitionType(final String name, final String type) throws ResourceConnectionConfigurationException {
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}
		// Same flow as deleteConnectionDefinitionTypeName, but the lookup uses the type value
		// instead of the type name.
		final ResourceConnectionDefinition connection = resourceConnectionPersistenceManager.findByNameAndType(name, type);
		if(connection!=null){
			if(!hasResourceConnectionTypePermission(connection.getResourceConnectionType(), SpectrumPermission.DELETE)) {
				throw new AccessDeniedException("Not authorized to delete resource");
			}
			removeResourceConnectionDefinition(connection);				
		}
	}

	@Override
	@Transactional
	@PreAuthorize("hasPermission(#resourceConnectionDefinition.name, 'Resource Connection.Data Source', 'WRITE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#resourceConnectionDefinition.name", objectType = OBJECT_TYPE, tags = "Configuration")
	public void updateConnectionDefinition(final ResourceConnectionDefinition resourceConnectionDefinition) throws ResourceConnectionConfigurationException {
		if(resourceConnectionDefinition == null) {
			throw new IllegalArgumentException("Resource Connection Definition cannot be null");
		}
		// The stored copy is loaded by id first, so a missing or null id ends the update with an
		// exception; the stored type, not the incoming one, decides the WRITE check.
		final ResourceConnectionDefinition connection = loadConnectionById(resourceConnectionDefinition.getId());	
		if(!hasResourceConnectionTypePermission(connection.getResourceConnectionType(), SpectrumPermission.WRITE)) {
			throw new AccessDeniedException("Not authorized to update resource");
		}			
		// Another definition of the same type value already using the incoming name is a duplicate.
		final ResourceConnectionDefinition sameName = resourceConnectionPersistenceManager.findByNameAndType(resourceConnectionDefinition.getName(), resourceConnectionDefinition.getResourceConnectionType().getType());
		// Example: renaming definition A to a name already held by definition B of the same type
		// throws, while saving A under its own unchanged name finds A itself and passes.
		if(sameName != null && !sameName.getId().equals(resourceConnectionDefinition.getId())) {
			throw new DuplicateNameException("Resource Connection Definition with name [" + resourceConnectionDefinition.getName() + " already exists");
		}
		ResourceConnectionDefinition savedResourceConnectionDefinition = null;
		// Exceptions from here on, including persister failures, are wrapped in
		// ResourceConnectionConfigurationException with the name in the message; the duplicate and
		// permission errors above propagate unwrapped.
		try {
			// Runs before save, so a masked password sent back by a client does not overwrite the
			// stored one.
			replacePasswordIfRequired(resourceConnectionDefinition, connection);
			final ResourceConnectionDescriptor resourceConnectionDescriptor = getResourceConnectionDescriptor(resourceConnectionDefinition.getResourceConnectionType());
			savedResourceConnectionDefinition = resourceConnectionPersistenceManager.save(resourceConnectionDefinition, resourceConnectionDescriptor);
            callPersistConnectionPersister(savedResourceConnectionDefinition);
		} catch(Exception e) {
			String message = "Exception while updating Resource Connection Definition: " + resourceConnectionDefinition.getName() + ": " + e.getMessage();
			logger.trace(message, e);
			throw new ResourceConnectionConfigurationException(message, e);
		}		
	}
	
	/**
	 * A password consisting only of '*' characters is a masked placeholder and is replaced by the persisted one.
	 */
	private void replacePasswordIfRequired(ResourceConnectionDefinition resourceConnectionDefinition, ResourceConnectionDefinition connection) {
		// Option names are matched case-insensitively on both sides, and the incoming option is
		// changed in place. The pattern finds any character other than '*', so "****" is restored
		// from the stored definition while "a***" is kept; an empty value has no such character
		// and is restored as well. If the stored definition has no password option, the incoming
		// value stays unchanged.
		List<ResourceConnectionDefinition.OptionValue> options = resourceConnectionDefinition.getOptions();
		for(ResourceConnectionDefinition.OptionValue option:options){
			if(option.getName().equalsIgnoreCase("password")){
				 String password = option.getValue();
				 Pattern pattern = Pattern.compile("[^*]");
				 if(!pattern.matcher(password).find()){
					 List<ResourceConnectionDefinition.OptionValue> persistedOptions = connection.getOptions();
					 for(ResourceConnectionDefinition.OptionValue persistedOption:persistedOptions){
						 if(persistedOption.getName().equalsIgnoreCase("password")){
							 option.setValue(persistedOption.getValue());
							 break;
						 }
					 }
				 }
			}
		}
	}
	
	
	@Override
	@PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
	public ResourceConnectionDefinition getResourceConnectionDefinitionByName(final ResourceConnectionType connectionType, final String name) {
		if(name == null || connectionType == null) {
			throw new IllegalArgumentException("Connection name or type cannot be null");
		}
		// Type-level READ is checked before the lookup; a definition that is not found comes back
		// as null, because setTypePermissions skips null.
		if(!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
			throw new AccessDeniedException("Not authorized to get resource");
		}
		ResourceConnectionDefinition resourceConnectionDefinition = resourceConnectionPersistenceManager.findByNameAndConnectionType(name, connectionType);
		// Attaches the caller's permissions on the type, so clients can tell which actions they
		// may take on this connection.
		setTypePermissions(resourceConnectionDefinition);
		return resourceConnectionDefinition;
	}
	
	@PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
	@ManagedOperation(description = "Get a Resource Connection Definition by Name and Type")
	@ManagedOperationParameters({ @ManagedOperationParameter(name = "connectionType", description = "Connection Type"), @ManagedOperationParameter(name = "name", description = "Name of Connection") })
	public ResourceConnectionDefinition getResourceConnectionDefinitionByName(final String connectionType, final String name) {
		if(name == null || connectionType == null) {
			throw new IllegalArgumentException("Connection name or type cannot be null");
		}
		if(!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
			throw new AccessDeniedException("Not authorized to get resource");
		}
		ResourceConnectionDefinition resourceConnectionDefinition = resourceConnectionPersistenceManager.findByNameAndConnectionTypeName(name, connectionType);
		setTypePermissions(resourceConnectionDefinition);
		return resourceConnectionDefinition;
	}
	
	@ManagedOperation(description = "List of all Resource Connection Definitions")
	@PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
	public List<ResourceConnectionDefinition> listResourceConnectionDefinitions(){
    	// Results pass through filter first, and then @PostFilter drops any entry whose name the
    	// caller cannot read.
    	List<ResourceConnectionDefinition> connections = resourceConnectionPersistenceManager.findAll();
    	return filter(connections);
	}

	@Override
	@PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
	public List<ResourceConnectionDefinition> listResourceConnectionDefinitionsTypeName(final String typeName){
    	// Same two-stage filtering as listResourceConnectionDefinitions, applied to the
    	// definitions of one type name.
    	List<ResourceConnectionDefinition> connections = resourceConnectionPersistenceManager.findAllByTypeName(typeName);
    	return filter(connections);
	}
	
	@Override
	@PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
	public List<ResourceConnectionDefinition> listResourceConnectionDefinitionsType(final String type){
    	// Same two-stage filtering, applied to the definitions of one type value.
    	List<ResourceConnectionDefinition> connections = resourceConnectionPersistenceManager.findAllByType(type);
    	return filter(connections);
	}
	

	@Override
	@PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
	public ResourceConnectionDefinition getResourceConnectionDefinitionsTypeByName(final String type, final String name){
    	ResourceConnectionDefinition connection = resourceConnectionPersistenceManager.findByNameAndType(name, type);
    	if(connection!=null){
    		// Unlike getResourceConnectionDefinitionByName, lacking type-level READ here yields
    		// null rather than AccessDeniedException, so a hidden connection looks the same as a
    		// missing one.
    		if(!hasResourceConnectionTypePermission(connection.getResourceConnectionType(), SpectrumPermission.READ)) {
    			return null;
    		}
    		setTypePermissions(connection);

    	}
    	return connection;
	}


	@ManagedOperation(description = "List of all Registered Resource Connection Types")
	public Set<ResourceConnectionType> getResourceConnectionTypes() {
		// The key set is a live view of the registry map and is streamed once into a new set.
		final Set<ResourceConnectionType> types =  connectionTypes.keySet();
		return types.stream().filter(
				type -> {
					ResourceConnectionDescriptor descriptor = connectionTypes.get(type);
					boolean permission = hasResourceConnectionPermission(descriptor, SpectrumPermission.READ);
					// Internal types are hidden even from callers who hold READ.
					return permission && !descriptor.getInternal();
				}
		).collect(Collectors.toSet());
	}

	@Override
	public Set<ResourceConnectionSecurableType> getResourceConnectionSecurableTypes() {
		final Set<ResourceConnectionType> connections = getResourceConnectionTypes();
		final Set<ResourceConnectionSecurableType> result = new HashSet<>();
		// Builds one securable type per visible type, each carrying the permission labels computed
		// by getSecurableType.
		connections.forEach(c->result.add(getSecurableType(c)));
		return result;
	}


	@ManagedOperation(description = "List of all Registered Resource Connections")
	public Collection<ResourceConnectionDescriptor> getRegisteredResourceConnections() {
		final Collection<ResourceConnectionDescriptor> descriptors = connectionTypes.values();
		// Unlike getResourceConnectionTypes, internal descriptors are included; READ is the only
		// condition.
		return descriptors.stream().filter( descriptor -> hasResourceConnectionPermission(descriptor,SpectrumPermission.READ)).collect(Collectors.toList());
	}
	
	@Override
	public ResourceConnectionDescriptor getResourceConnectionDescriptor(final ResourceConnectionType connectionType) {
		// Throws before the lookup if READ is missing. An unregistered type that passes the
		// name-based check returns null, and createConnectionDefinition and
		// updateConnectionDefinition pass that null on to save.
		if(!hasResourceConnectionTypePermission(connectionType, SpectrumPermission.READ)) {
			throw new AccessDeniedException("Not authorized to get resource");
		}
		return connectionTypes.get(connectionType);
	}
	@Override
	public void registerResourceConnection(final ResourceConnectionDescriptor descriptor) {
		// The key is built from the factory class and the connection name, so registering a
		// descriptor with the same pair replaces the earlier entry.
		final ResourceConnectionType type = new ResourceConnectionType(descriptor.getConnectionFactoryClass(),descriptor.getConnectionName());
		connectionTypes.put(type,descriptor);
		// Mirrors hasResourceConnectionPermission. A descriptor with its own security type gets an
		// ACE under that type, keyed by its connection name. Otherwise "Resource Connection." plus
		// the name is registered for the default-or-override check.
		if(descriptor.getSecurityType()!=null){
			aclConfigurationManager.createAce(descriptor.getSecurityType(), descriptor.getConnectionName());
		} else {
			aclConfigurationManager.registerType("Resource Connection." + descriptor.getConnectionName(), 15, true);
		}
	}

	@Override
	public void unregisterResourceConnection(final ResourceConnectionType connectionType) throws ResourceConnectionConfigurationException {
		try{
			// Only the registry entry is removed and no ACL call is made; removing a type that is
			// not present changes nothing.
			connectionTypes.remove(connectionType);
		} catch(Exception e) {
			logger.error("Error unregister Resource Connection " + e.getMessage());
			throw new ResourceConnectionConfigurationException(e);
		}
	}
	
	private ResourceConnectionDefinition loadConnectionById(String id) throws ResourceConnectionConfigurationException {
		if(id == null) {
			throw new IllegalArgumentException("id cannot be null");
		}
		// A null id has already thrown IllegalArgumentException. A
		// ResourceConnectionConfigurationException is rethrown unchanged, and any other failure is
		// wrapped with the id in the message.
		try {
			ResourceConnectionDefinition connection = resourceConnectionPersistenceManager.findById(id);
			if(connection == null) {
				logger.debug("Unable to load Resource Connection with id [" + id + "]");
				throw new ResourceConnectionException("Resource Connection connection with id" + id + " not found");
			}
			return connection;
		}catch(ResourceConnectionConfigurationException e) {
			throw e;
		}
		catch(Exception e) {
			throw new ResourceConnectionConfigurationException("Exception while loading Resource Connection connection by id: " + id + ": " + e.getMessage(), e);
		}
	}	
	
	/**
	 * Resolves a type name by scanning the key set for the first type with an equal name; when
	 * none matches, get throws NoSuchElementException, which the catch turns into the name-based
	 * check. Example: a registered "JDBC" is checked through its descriptor, while an unknown
	 * "Foo" is checked against "Resource Connection.Foo".
	 */
	private boolean hasResourceConnectionTypePermission(String connectionType, Permission permission) {
		Set<ResourceConnectionType> types = connectionTypes.keySet();
		try {
			ResourceConnectionType type = types.stream().filter(t -> t.getName().equals(connectionType)).findFirst().get();

			ResourceConnectionDescriptor descriptor = connectionTypes.get(type);
			if (descriptor != null) {
				return hasResourceConnectionPermission(descriptor, permission);
			} else {
				return hasResourceConnectionPermission(connectionType, permission);
			}
		}catch (NoSuchElementException e){
			logger.warn("No type found for connection type {}",connectionType);
			return hasResourceConnectionPermission(connectionType, permission);
		}
	}

	/**
	 * Registered types are checked through their descriptor; unregistered ones fall back to
	 * "Resource Connection." plus the type name.
	 */
	private boolean hasResourceConnectionTypePermission(ResourceConnectionType connectionType, Permission permission) {
		ResourceConnectionDescriptor descriptor = connectionTypes.get(connectionType);
		if(descriptor!=null) {
			return hasResourceConnectionPermission(descriptor, permission);
		} else {
			return hasResourceConnectionPermission(connectionType.getName(), permission);
		}
	}
	
	/**
	 * With a security type, the connection name is checked under that type; otherwise the
	 * default-or-override rule for "Resource Connection." plus the connection name applies. Both
	 * paths compare only the permission's mask.
	 */
	private boolean hasResourceConnectionPermission(final ResourceConnectionDescriptor descriptor, Permission permission) {
		boolean hasPermission;
		if(descriptor.getSecurityType()!=null) {
			hasPermission = aclConfigurationManager.hasPermission(descriptor.getConnectionName(), descriptor.getSecurityType(), permission.getMask());
		} else {
			hasPermission = aclConfigurationManager.hasDefaultOrOverridePermission("Resource Connection." + descriptor.getConnectionName(), permission.getMask());
		}
		return hasPermission;
	}
	
	private boolean hasResourceConnectionPermission(final String name, Permission permission) {
		return aclConfigurationManager.hasDefaultOrOverridePermission("Resource Connection." + name, permission.getMask());
	}	
	
	private void removeResourceConnectionDefinition(final ResourceConnectionDefinition connection) throws ResourceConnectionConfigurationException {
		// Read-only definitions are rejected before the try block, so
		// ReadOnlyResourceConnectionException reaches the caller unwrapped.
		if(connection.getReadOnly()) {
			throw new ReadOnlyResourceConnectionException("Connection with name " + connection.getName() + " is read only");
		}
		try {
			// The row is read again by id so persisters see the stored options, not those of the
			// passed object; if the row is gone, persisters are skipped but the delete still
			// proceeds.
			final ResourceConnectionDefinition definition = resourceConnectionPersistenceManager.findById(connection.getId());
			if(definition!=null){
                callRemoveConnectionPersister(definition);
			}
			// The row is removed before the ACE. A failure in either, or in a persister, is
			// wrapped with the connection name.
			resourceConnectionPersistenceManager.deleteById(connection.getId());
			aclConfigurationManager.deleteAce("Resource Connection.Data Source", connection.getName());
		}
		catch(Exception e) {
			String message = "Exception while deleting DataSource connection: " + connection.getName() + ": " + e.getMessage();
			if (logger.isTraceEnabled()) {
				logger.trace(message, e);	
			}
			throw new ResourceConnectionConfigurationException(message, e);
		}		
	}
	
	@SystemMethod
	private void callPersistConnectionPersister(ResourceConnectionDefinition connection) {
		// Persisters are looked up by the info class and the type value; a null or empty list
		// means no persister is called.
		List<MetadataPersister<ResourceConnectionInfo>> connectionPersisters = platformMetadataConfigurationManager.getMetadataPersisters(ResourceConnectionInfo.class, connection.getResourceConnectionType().getType());
        if(connectionPersisters!=null && connectionPersisters.size()>0){
        	Map<String, Serializable> options = new HashMap<>();
        	// Options are flattened into a name-to-value map; when two options share a name, the
        	// later one wins.
        	connection.getOptions().forEach(optionValue -> options.put(optionValue.getName(), optionValue.getValue()));
    		// Each persister receives its own ResourceConnectionInfo built from the definition's
    		// id and name, with a type rebuilt from the definition's type and its connection-type
    		// name.
    		connectionPersisters.forEach(persister -> persister.persist(
                                                        new ResourceConnectionInfo(
                                                                                    connection.getId(), 
                                                                                    connection.getName(),
                                                                                    new ResourceConnectionType(connection.getType(), connection.getResourceConnectionType().getName()),
                                                                                    options)));                    	
        }
	}

	@SystemMethod
	private void callRemoveConnectionPersister(ResourceConnectionDefinition connection) {
    	// Mirror of callPersistConnectionPersister: it builds the same info from the stored
    	// definition and calls remove instead of persist.
    	List<MetadataPersister<ResourceConnectionInfo>> connectionPersisters = platformMetadataConfigurationManager.getMetadataPersisters(ResourceConnectionInfo.class, connection.getResourceConnectionType().getType());
        if(connectionPersisters!=null && connectionPersisters.size()>0){
        	Map<String, Serializable> options = new HashMap<>();
        	connection.getOptions().forEach(optionValue -> options.put(optionValue.getName(), optionValue.getValue()));
    		connectionPersisters.forEach(persister -> persister.remove(
                                                        new ResourceConnectionInfo(
                                                                                    connection.getId(), 
                                                                                    connection.getName(),
                                                                                    new ResourceConnectionType(connection.getType(), connection.getResourceConnectionType().getName()),
                                                                                    options)));                    	
        }
	}

	private void setTypePermissions(ResourceConnectionDefinition connection) {
		if(connection!=null) {
			// Changes the definition in place; a null definition is left alone, so lookups that
			// find nothing can still return null.
			connection.setSecurableType(getSecurableType(connection.getResourceConnectionType()));
		}
	}

	private ResourceConnectionSecurableType getSecurableType(ResourceConnectionType type) {
		ResourceConnectionSecurableType typeSecurable = new ResourceConnectionSecurableType(type);
		Set<String> permissionValues = new HashSet<>();
		// Tests each SpectrumPermission against the type and collects the label for each one
		// granted. Example: with only READ and WRITE granted, the set holds the two labels mapped
		// from those masks.
		for(int i = 0;i<SpectrumPermission.values().length;i++) {
			if(hasResourceConnectionTypePermission(type, SpectrumPermission.values()[i] )) {
				permissionValues.add(permissionStrings.get(SpectrumPermission.values()[i] .getMask()));
			}
		}
		typeSecurable.setPermissions(permissionValues);
		return typeSecurable;
	}

	private List<ResourceConnectionDefinition> filter(List<ResourceConnectionDefinition> connectionDefs){
		final List<ResourceConnectionDefinition> connections = new ArrayList<>();
		connectionDefs.forEach(
				connectionDef -> {
					// Drops definitions whose type is not in the registry, whose type is internal,
					// or whose type lacks READ; each one kept gets its securable type set before
					// it is returned.
					ResourceConnectionDescriptor descriptor = connectionTypes.get(connectionDef.getResourceConnectionType());
					if(descriptor != null && !descriptor.getInternal() && hasResourceConnectionTypePermission(connectionDef.getResourceConnectionType(), SpectrumPermission.READ)){
						setTypePermissions(connectionDef);
						connections.add(connectionDef);
					}
				}
		);
		return connections;
	}
}
