/*
 * Declares the ACL type names used for security configuration, entity overrides and roles. It also
 * declares the operations on security identities: creating, reading, listing and deleting them,
 * their default permission maps, their override entries, and permission checks and filtering of
 * secured collections.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.common.security.persistence.api.acl.AclMetadataOverride;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AclConfigurationManager extends AclConfigurationProvider {

    public static final String SECURITY_CONFIG_ACL_TYPE = "Platform.System Security Configuration";
    
    public static final String ACL_OVERRIDES_ACL_TYPE = "Platform.System Secured Entity Overrides";
    
    public static final String ROLE_ACL_TYPE = "Platform.Role";

    /**
     * Gets all the types and ids of ACL entities
     */
    public Map<String,Integer> getTypes();
    
    /**
     * Every SID operation takes a name plus the isUser flag, so one name can identify two separate
     * SIDs.
     */
    boolean isExists(String name, boolean isUser);

    Map<String,Integer> getSidDefaults(String name, boolean isUser);

    void deleteSid(String name, boolean isUser);

    Collection<Ace> getOverrides(String name, boolean isUser); 

    /**
     * The entity type narrows which overrides are returned for this SID.
     */
    Collection<Ace> getOverrides(String name, boolean isUser, String entityType);

    void setOverrides(String name, boolean isUser, Collection<Ace> descriptors); 

    void deleteOverrides(String name, boolean isUser); 

    Collection<ControlledEntity> getEntities(String type);
    
    public boolean hasDefaultOrOverridePermission(String securedObjectType, int permission);

    /**
     * Returns nothing, so any filtering it does must act on the passed collection itself.
     */
    public void filterCollection(Collection<?> entities, String type, ProductSecurityPermission securedObjectPermission, IdRetrievalStrategy retrievalStrategy);

    void createSid(String name, boolean isUser, boolean readOnly, Map<String,Integer> permissionMap );
    
    SidDescriptor getSid(String name, boolean isUser);
    
    Collection<SidDescriptor> listSids(boolean isUser);

    /**
     * Unlike the per-SID overloads, this one takes no SID and returns metadata override records.
     */
    List<AclMetadataOverride> getOverrides();
}
