/*
 * Stores file server connections as resource connection definitions whose type is keyed by the
 * file server connection factory's class name, and converts between the two forms in both
 * directions. start registers the built-in connection kinds with the resource connection manager.
 * The add, update and delete methods convert and delegate inside a transaction and are audited.
 * Lookups list every definition of the factory type, convert each back and filter by name. The
 * default connection, and the descriptor label used when converting a connection into a
 * definition, both come from the runtime provider.
 */
package com.pb.spectrum.platform.server.config.core.fileserver.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.connection.fileserver.FileServerProperties;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.fileserver.FileServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.connection.fileserver.FileServerResourceConnectionFactory;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerDescriptor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class FileServerConfigurationManagerImpl implements FileServerConfigurationManager {
	
	private final static Logger logger = LoggerFactory.getLogger(FileServerConfigurationManagerImpl.class);
 
	/**
	 * Object type recorded in the audit entries of every create, update and delete below.
	 */
	private static final String OBJECT_TYPE = "FileServer";

    /**
     * These names serve as the registered descriptor names; start also uses the first two as the
     * names of the definitions it creates, while the FTP name is only registered.
     */
    private static final String FILE_SERVER_ESCLIENT ="pb.fileservers.esclient.name";
    private static final String FILE_SERVER_LOCAL_FILE ="pb.fileservers.file.name";
	private static final String FILE_SERVER_FTP = "pb.fileservers.ftp.name";

    /**
     * All three collaborators are injected through setters and used without null checks, so each
     * must be set before start or any other method runs.
     */
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;
    private FileServerRuntimeProvider fileServerRuntimeProvider;
    private AclConfigurationManager aclConfigurationManager;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    public void setFileServerRuntimeProvider(FileServerRuntimeProvider fileServerRuntimeProvider) {
        this.fileServerRuntimeProvider = fileServerRuntimeProvider;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    /**
     * Registers three connection descriptors that share the URL-only property list and the data
     * source category string. A stored definition is created for the first two only when none with
     * that type and name exists yet, so repeated starts add no duplicates. The FTP kind is
     * registered with the opposite final flag and gets no definition.
     */
    @SystemMethod
    public void start() throws ResourceConnectionException {

        // Register the "ESClient" file server connection
        final List<PropertyMetadata> properties = new ArrayList<>();
        properties.add(FileServerProperties.URL);
        ResourceConnectionDescriptor esclientDescriptor = new ResourceConnectionDescriptor(
                FILE_SERVER_ESCLIENT,
                FileServerResourceConnectionFactory.class.getName(),
                null,
                properties,
                "Resource Connection.Data Source",
                true
                );

        final ResourceConnectionType esclientResourceConnectionType =  new ResourceConnectionType(
                FileServerResourceConnectionFactory.class.getName(),
                FILE_SERVER_ESCLIENT
                );

        resourceConnectionConfigurationManager.registerResourceConnection(esclientDescriptor);

        // create the connection definition if it does not exist yet
        if ( resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(esclientResourceConnectionType, FILE_SERVER_ESCLIENT) == null ){
            resourceConnectionConfigurationManager.createConnection(
                    esclientResourceConnectionType,
                    FILE_SERVER_ESCLIENT,
                    true,
                    new HashMap<>()
                    );
        }

        // Creates an access control entry linking the data source category and the platform name
        // string; this runs on every start, after the ESClient definition is ensured.
        aclConfigurationManager.createAce("Resource Connection.Data Source", "Spectrum Technology Platform");


        // Register the local file server connection
        ResourceConnectionDescriptor esfileDescriptor = new ResourceConnectionDescriptor(
        		FILE_SERVER_LOCAL_FILE,
                FileServerResourceConnectionFactory.class.getName(),
                null,
                properties,
                "Resource Connection.Data Source",
                true
                );

        final ResourceConnectionType esfileResourceConnectionType =  new ResourceConnectionType(
                FileServerResourceConnectionFactory.class.getName(),
                FILE_SERVER_LOCAL_FILE
                );

        resourceConnectionConfigurationManager.registerResourceConnection(esfileDescriptor);

        // create the connection definition if it does not exist yet
        if ( resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(esfileResourceConnectionType, FILE_SERVER_LOCAL_FILE) == null ){
            resourceConnectionConfigurationManager.createConnection(
            		esfileResourceConnectionType,
            		FILE_SERVER_LOCAL_FILE,
                    true,
                    new HashMap<>()
                    );
        }

        // Register the FTP file server connection
        final ResourceConnectionDescriptor ftpDescriptor = new ResourceConnectionDescriptor(
        		FILE_SERVER_FTP,
                FileServerResourceConnectionFactory.class.getName(),
                null,
                properties,
                "Resource Connection.Data Source",
                false
                );

        resourceConnectionConfigurationManager.registerResourceConnection(ftpDescriptor);
        
	}
    
    
    @Override
	@Transactional
    @Audit(module="Platform", level= AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#connection.name", objectType = OBJECT_TYPE, tags={"Configuration"})
    public FileServerConnection addFileServerConnection(final FileServerConnection connection) throws FileServerConfigurationException{
    	// Conversion runs first and can fail with FileServerConfigurationException before anything
    	// is stored. On success the connection passed in is returned as given.
    	try {
			resourceConnectionConfigurationManager.createConnectionDefinition(convert(connection));
			return connection;
		} catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
			// A name clash reported by the resource connection layer is rethrown as this package's
			// DuplicateNameException, with the file server connection name in the message.
			throw new DuplicateNameException("File server connection with name ["+connection.getName()+"] already exists");
		} catch (ResourceConnectionConfigurationException e) {
            logger.error("Error update file server connection definition: {}", e.getMessage());
            throw new FileServerConfigurationException(e);
		}
    }

    @Transactional
    @Audit(module="Platform", level= AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags={"Configuration"})
	public void addFileServerConnection(String name, String urlAsString) throws MalformedURLException, FileServerConfigurationException {
		// These assertions only take effect when the JVM runs with assertions enabled; otherwise
		// null values reach the FileServerConnection constructor.
		assert name != null;
		assert urlAsString != null;
		
		// Building the connection from the name and URL string may throw MalformedURLException.
		// After that it follows the same convert-and-create path as the other overload.
		addFileServerConnection(new FileServerConnection(name, urlAsString));
	}
	

    @Override
	@Transactional
    @Audit(module="Platform", level= AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#connection.name", objectType = OBJECT_TYPE, tags={"Configuration"})
    public void updateFileServerConnection (final FileServerConnection connection) throws FileServerConfigurationException{
        try {
            // Uses the same conversion and the same exception mapping as addFileServerConnection.
            resourceConnectionConfigurationManager.updateConnectionDefinition(convert(connection));
        } catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
            throw new DuplicateNameException("File server connection with name [" + connection.getName() + "] already exists");
        } catch (ResourceConnectionConfigurationException e) {
            logger.error("Error update file server connection definition: {}", e.getMessage());
			throw new FileServerConfigurationException(e);
        }
	}


    @Override
	@Transactional
    @Audit(module="Platform", level= AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags={"Configuration"})
    public void deleteFileServerConnection( String name ) throws FileServerConfigurationException {
        try {
            // The definition is identified by its name together with the factory class name, the
            // type key used everywhere in this class.
            resourceConnectionConfigurationManager.deleteConnectionDefinitionType(
                    name,
                    FileServerResourceConnectionFactory.class.getName()
            );
        } catch (ResourceConnectionConfigurationException e) {
            logger.error("Error delete file server connection definition: {}", e.getMessage());
			throw new FileServerConfigurationException(e);
        }
    }

	/**
	 * Resolves a name to a connection. "localhost" is first mapped to the platform name, and that
	 * name or an empty string selects the default connection; any other non-null name is matched
	 * exactly against the stored connections. For example, "localhost" yields the runtime
	 * provider's default, while "ftp1" yields the first stored connection named ftp1, or null if
	 * none matches.
	 */
	public FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException {
		return performGetFileServerConnection(convertName(name));
	}

	private String convertName(String name) {
		// Only the exact lowercase string "localhost" is mapped; any other value passes through
		// unchanged, including null.
		return "localhost".equals(name) ? "Spectrum Technology Platform" : name;
	}

	private FileServerConnection performGetFileServerConnection(String name) throws FileServerConnectionNotFoundException {
		try {
			// A failure to obtain the default connection is rethrown as
			// FileServerConnectionNotFoundException.
			if ("Spectrum Technology Platform".equals(name) || "".equals(name))
				return getDefaultConnection();
		} catch (FileServerConfigurationException e) {
			throw new FileServerConnectionNotFoundException(e);
		}
		
		FileServerConnection returnValue = null;
		// A null name skips the search and returns null. An unknown name also returns null rather
		// than throwing; only a debug message is logged.
		if (name != null) {
			List<FileServerConnection> connections = listFileServerConnections();
			// Every connection is converted before filtering, so definitions that fail conversion
			// can never match. If several connections share a name, the first in list order wins.
			connections = connections.stream().filter(c -> c.getName().equals(name)).collect(Collectors.toList());
			if (connections != null && connections.size() > 0)
				returnValue = connections.get(0);
		} 
		if (returnValue == null)
			logger.debug("No file server connection with name " + name + " was found");

		return returnValue;
	}


    @Override
    public List<FileServerConnection> getAllFileServerConnections() {
        List<FileServerConnection> connections = listFileServerConnections();
        // Returns a fresh list, so callers can modify it without affecting later calls.
        return new ArrayList<FileServerConnection>(connections);
    }


    @Override
    public FileServerConnection getDefaultConnection() throws FileServerConfigurationException {
        return fileServerRuntimeProvider.getDefaultConnection();
    }

    private List<FileServerConnection> listFileServerConnections() {
    	// Definitions are fetched by the factory class name, which is the same type key the
    	// connection-to-definition convert writes.
    	List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType(FileServerResourceConnectionFactory.class.getName());
    	List<FileServerConnection> result = new ArrayList<>();
    	definitions.forEach(d -> {
			try {
				// A definition that cannot be converted, for example one with no url option, is
				// logged and left out, so the result can be shorter than the list of stored
				// definitions.
				result.add(convert(d));
			} catch (FileServerConfigurationException e) {
				logger.error("Error to convert Resource Connection", e);
			}
		});
		return result;
	}
    
	/**
	 * The "url" option key must match the key read by the reverse convert. The URL is parsed both
	 * to reject malformed strings and to ask the runtime provider for a descriptor, whose label
	 * becomes the definition's type name. Any exception, including one caused by a null
	 * descriptor, is wrapped in FileServerConfigurationException.
	 */
	private ResourceConnectionDefinition convert(FileServerConnection connection) throws FileServerConfigurationException {
		try {
			Map<String, String> options = new HashMap<String, String>();
			options.put("url", connection.getUrl());
			URL url = new URL(connection.getUrl());
			FileServerDescriptor fileServerDescriptor = fileServerRuntimeProvider.getFileServerDescriptor(url);
			return new ResourceConnectionDefinition(connection.getId(), connection.getName(), false, new ResourceConnectionType(FileServerResourceConnectionFactory.class.getName(), fileServerDescriptor.getLabel()), options);
		} catch (Exception e) {
			throw new FileServerConfigurationException(e);
		}
	}

	private FileServerConnection convert(ResourceConnectionDefinition definition) throws FileServerConfigurationException {
		// Only the first option named "url" is used, and all other options are ignored.
		Optional<ResourceConnectionDefinition.OptionValue> url = definition.getOptions().stream().filter(o -> o.getName().equals("url")).findFirst();
		if (url.isPresent()) {
			try {
				return new FileServerConnection(definition.getId(), definition.getName(), url.get().getValue());
			} catch (MalformedURLException e) {
				throw new FileServerConfigurationException(e);
			}
		} else {
			// A definition with no url fails here; listFileServerConnections catches this and
			// skips that definition.
			throw new FileServerConfigurationException("Required parameter: URL not define");
		}
	}

}
