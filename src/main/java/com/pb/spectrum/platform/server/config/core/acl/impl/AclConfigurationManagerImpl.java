/*
 * Manages access-control entries for secured entities, security identities (users as principals,
 * roles otherwise) with their default permission masks, per-identity overrides and the registry of
 * secured types. It does this by delegating to an ACL service, a sid metadata service and a type
 * metadata service. Spring Security annotations guard most public methods, and audit annotations
 * record changes to identities and overrides. Permission questions are answered two ways: entity
 * checks go to the security helper one permission bit at a time, while type-level checks combine
 * privileged roles, stored defaults and stored overrides for every sid of the current user. All
 * collaborators arrive through setters and must be set before start() or any other call.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.server.security.UsernameConverter;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.common.security.persistence.api.acl.AceOverride;
import com.pb.spectrum.platform.common.security.persistence.api.acl.AclMetadataOverride;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentity;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;
import com.pb.spectrum.platform.server.common.security.config.type.TypeMetadataService;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.config.core.acl.SidDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the internal AclConfigurationManager
 * interface used by the Acl configuration service layer.
 *
 */
// TODO Security Review
// TODO verify entity level object access.
@SuppressWarnings("javadoc")
@PersistentManager(persistName="accessManager")
public class AclConfigurationManagerImpl implements AclConfigurationManager {
    /**
     * Logger category is the interface class, not this implementation.
     */
    private static final Log            log             = LogFactory.getLog(AclConfigurationManager.class);

    /**
     * SpEL expression for the audit objectType: it evaluates to 'Account' when the method's
     * principal argument is true and 'Role' otherwise.
     */
    private static final String         OBJECT_TYPE = "#principal ? 'Account' : 'Role'";

    /**
     * Collaborators injected through the setters below; none is checked for null, so a missing one
     * fails at first use.
     */
    private SpectrumMutableAclService   aclService;
    private TypeMetadataService         typeService;
    private MutableSidMetadataService   sidService;
    /**
     * Converts user names before they become principal sids; role names are never passed through
     * it.
     */
    private UsernameConverter      usernameConverter;
    private SpectrumPrivilegedRoles     privilegedRoles;
    private AclSecurityHelper           securityHelper;

    public void setAclService(SpectrumMutableAclService aclService) {
        this.aclService = aclService;
    }

    public void setTypeService(TypeMetadataService svc) {
        this.typeService = svc;
    }

    public void setPrivilegedRoles(SpectrumPrivilegedRoles roles) {
        this.privilegedRoles = roles;
    }

    public void setSidService(MutableSidMetadataService svc) {
        this.sidService = svc;
    }

    public void setAclSecurityHelper(AclSecurityHelper helper) {
        this.securityHelper = helper;
    }

    public UsernameConverter getUsernameConverter() {
        return usernameConverter;
    }

    public void setUsernameConverter(UsernameConverter usernameConverter) {
        this.usernameConverter = usernameConverter;
    }

    /**
     * Registers the three platform types, each with its available permission mask and marked
     * read-only; typeService must already be injected.
     */
    public void start() {
        registerType("Platform.System Security Configuration", 3, true);
        registerType("Platform.System Secured Entity Overrides", 11, true);
        registerType("Platform.Role", 15, true);
    }

    @Override
    @Transactional
    public void createAce(String type, String id) {
        // Creates a top-level ACL with no parent and no owner; an existing ACL for the same type
        // and id is ignored by performCreate.
        performCreate(type, id, null, false, null);
    }

    @Transactional
    public void createAce(String type, String id, String owner) {
        // Same as the two-argument form, but passes the owner through to the ACL service.
        performCreate(type, id, null, false, owner);
    }

    @Override
    @Transactional
    public void createAce(String type, String id, String parentId, boolean canHaveChildren) {
        // The parent must already have an ACL of the same type, otherwise performCreate throws
        // IllegalArgumentException.
        performCreate(type, id, parentId, canHaveChildren, null);
    }

    @Override
    @Transactional
    public void updateParent(String type, String id, String newParentId) {
        // Both identities use the same type, so an entity can only be re-parented under an entity
        // of its own type; a null newParentId yields a null parent identity.
        ObjectIdentity entityIdentity = createObjectIdentity(type, id);
        ObjectIdentity parentIdentity = createObjectIdentity(type, newParentId);
        aclService.updateParent(entityIdentity, parentIdentity);
    }

    @Override
    @Transactional
    public void renameAce(String type, String id, String newId) {
        ObjectIdentity entityIdentity = createObjectIdentity(type, id);
        // Only the id changes; the type stays the same.
        aclService.renameAce(entityIdentity, newId);
    }

    @Override
    @Transactional
    public void copyAce(String type, String id, String newId, String newParentId) {
        ObjectIdentity entityIdentity = createObjectIdentity(type, id);
        // A null newParentId gives a null parent identity, which is handed to the ACL service as
        // is.
        ObjectIdentity parentIdentity = createObjectIdentity(type, newParentId);
        aclService.copyAce(entityIdentity, newId, parentIdentity);
    }

    @Override
    @Transactional
    public void deleteAce(String type, String id) {
        // Passes true as the second argument of deleteAcl; a null id gives a null identity.
        aclService.deleteAcl(createObjectIdentity(type, id), true);
    }

    @Override
    @Transactional
    public void deleteAces(String type, String id) {
        // Unlike deleteAce, passes the raw type and id strings without building an ObjectIdentity.
        aclService.deleteAcls(type, id);
    }

    @Transactional
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'WRITE'))")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="Update",
            exceptionConvertsToError=true, objectId="#name",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void setSidDefaults(String name, boolean principal, Map<String, Integer> permissionMap) {
        // Principal names are converted by getSidIdentityMetadata before lookup, so callers pass
        // the name as the user typed it.
        sidService.setSidDefaults(getSidIdentityMetadata(name, principal), permissionMap);
    }

    @Override
    @Transactional
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'WRITE'))")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="Update",
            exceptionConvertsToError=true, objectId="#name",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void setSidDefaults(String name, boolean principal, String type, int permissionBitmask) {
        // Sets the mask for one type only, in contrast to the map form above.
        sidService.setSidDefaults(getSidIdentityMetadata(name, principal), type, permissionBitmask);
    }

    @Override
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'READ') OR !#principal AND hasPermission(#name, 'Platform.Role', 'READ'))")
    public Map<String, Integer> getSidDefaults(String name, boolean principal) {
        Map<String, Integer> sidDefaults;

        // Privileged sids never read stored defaults; they get a generated map with every
        // registered type at the administration mask.
        if (privilegedRoles.isPrivileged(name, principal)) {
            sidDefaults = buildPrivilegedRoleDefaults();
        }
        else {
            SidMetadata sidMetadata = sidService.getSidMetadata(getSidIdentityMetadata(name, principal));
            // A sid with no stored metadata yields an empty, immutable map rather than null, so
            // hasDefaultPermission can call containsKey without a null check.
            sidDefaults = sidMetadata != null ? sidMetadata.getDefaults() : Collections.<String, Integer> emptyMap();
        }

        return sidDefaults;
    }

    @Override
    @Transactional
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'CREATE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'CREATE'))")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="Create",
            exceptionConvertsToError=true, objectId="#name",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void createSid(String name, boolean principal, boolean readOnly, Map<String, Integer> permissionMap) {
        // write to SidMD table
        sidService.createSid(getSidIdentityMetadata(name, principal), readOnly, permissionMap);

        // create the ACE for non-principal
        if (!principal) {
            // Only roles get an ACL entry, of type Platform.Role keyed by the role name, so
            // hasPermission on that type can later guard the role itself; users get metadata only.
            createAce("Platform.Role", name);
        }
    }

    @Override
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'READ') OR !#principal AND hasPermission(#name, 'Platform.Role', 'READ'))")
    public SidDescriptor getSid(String name, boolean principal) {
        // Returns null for an unknown sid instead of throwing.
        SidMetadata metadata = sidService.getSidMetadata(getSidIdentityMetadata(name, principal), false);
        // The descriptor's identity goes through getSidIdentity, so principal names are converted
        // again.
        return metadata != null ? new SidDescriptor(getSidIdentity(name, principal), metadata.isReadOnly()) : null;
    }

    @Override
    @PostFilter("(#principal AND hasPermission(filterObject.id.sidName, 'Platform.User', 'READ') OR !#principal AND hasPermission(filterObject.id.sidName, 'Platform.Role', 'READ'))")
    public Collection<SidDescriptor> listSids(boolean principal) {
        // Each stored sid is rebuilt as a descriptor; for principals the stored name passes
        // through usernameConverter once more. The PostFilter then drops every descriptor the
        // caller cannot READ.
        return sidService.listAllSids(principal).stream()
                .map(m -> new SidDescriptor(getSidIdentity(m.getId().getSidName(), m.getId().isPrincipal()), m.isReadOnly()))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<AclMetadataOverride> getOverrides() {
        return aclService.getOverrides();
    }

    @Override
    public void addRole(ProductSecurityRole role, boolean readOnly) {
        // Starts with the union of all parent roles' defaults: for each type the parent masks are
        // ORed, so parents giving a type masks 1 and 2 produce 3.
        Map<String, Integer> sidDefaults = new HashMap<>();
        if (role.getParentRoles() != null) {
            for (String parentRole : role.getParentRoles()) {
                // Parents are read through getSidDefaults, so a privileged parent contributes the
                // administration mask for every registered type.
                Map<String, Integer> currentParentDefaults = getSidDefaults(parentRole, false);
                if (currentParentDefaults != null) {
                    for (String name : currentParentDefaults.keySet()) {
                        int mask = currentParentDefaults.get(name).intValue();
                        if (sidDefaults.containsKey(name)) {
                            mask = mask | sidDefaults.get(name).intValue();
                        }
                        sidDefaults.put(name, mask);
                    }
                }
            }
        }

        String roleName = role.getName();
        // Must not be null. Each listed entity type replaces the inherited mask outright instead
        // of ORing into it: with an inherited 3 and the role's own permissions converting to 1,
        // the stored value is 1.
        Map<String, ProductSecurityPermission[]> permissions = role.getDefaultPermissions();
        for (String entityType : permissions.keySet()) {
            int mask = ProductSecurityPermission.convert(permissions.get(entityType));
            sidDefaults.put(entityType, mask);
        }

        // Role sids are created with principal=false, which also creates the role's ACL entry.
        createSid(roleName, false, readOnly, sidDefaults);
    }

    @Override
    public Collection<String> listRoles() {
        // Goes through listSids, so only roles the caller may READ are returned.
        return listSids(false).stream()
                .map(sid -> sid.getId().getSidName())
                .collect(Collectors.toList());
    }

    @Override
    public boolean isRoleReadOnly(String role) {
        // Builds the metadata key directly; for roles this matches getSidIdentityMetadata since
        // role names are not converted. An unknown role counts as not read-only.
        SidMetadata sidMetadata = sidService.getSidMetadata(new SidIdentityMetadata(role, false));
        if (sidMetadata == null) {
            return false;
        }
        return sidMetadata.isReadOnly();
    }

    @Override
    @Transactional
    @PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'DELETE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'DELETE'))")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="Delete",
            exceptionConvertsToError=true, objectId="#name",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void deleteSid(String name, boolean principal) {
        // TODO check to be sure our name is not in the definitions
        sidService.deleteSid(getSidIdentityMetadata(name, principal));
        // Metadata is removed first, then the ACL service is told the sid is gone.
        aclService.sidDeleted(getSidIdentity(name, principal));
    }

    // do we really need the map if we are filtering on everything? maybe just a set would suffice and not have to hit db again.
    @Override
    public Map<String, Integer> getTypes() {
        // Keys are type names and values their available permission masks.
        return typeService.getTypePermissions();
    }

    @Override
    @Transactional
    public void registerType(String type, int availableBitmaskPermissions, boolean readOnly) {
        typeService.registerType(type, availableBitmaskPermissions, readOnly);
    }

    @Override
    @Transactional
    public void unregisterType(String type) {
        // The order matters: the type's own ACL, keyed by the type name as its id, is deleted
        // first, then the type is dropped from sid defaults, and only then is it removed from the
        // registry.
        deleteAce(type, type);
        sidService.removeType(type);
        typeService.unregisterType(type);
    }

    @Override
    public boolean hasPermission(String id, String type, int permission) {
        // The mask is split into single permissions, and a check passes if any one of them is
        // granted; asking for READ plus WRITE succeeds with READ alone.
        Permission[] requestedPermissions = SpectrumPermission.parseMask(permission);

        // A type containing * is treated as a pattern: for example Platform.* is sent to the type
        // service as Platform.%, and the check passes if any matching type grants the entity id.
        if (type.contains("*")) {
            String filterType = type.replace("*", "%");
            Map<String, Integer> permissions = typeService.getTypePermissions(filterType);
            for (String t : permissions.keySet()) {
                if (hasPermission(id, t, requestedPermissions)) {
                    return true;
                }
            }
            return false;
        } else {
            return hasPermission(id, type, requestedPermissions);
        }
    }

	/**
	 * Short-circuits on the first passing check; an empty list returns false.
	 */
	public boolean hasAnyPermission(List<AclConfigurationProvider.Check> checks) {
		for (AclConfigurationProvider.Check check : checks) {
			if (hasPermission(check.getId(), check.getType(), check.getPermission()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns ids only, so checks for the same id under different types collapse into one entry;
	 * an id is kept if any of its checks passes.
	 */
	public Set<String> getPermittedEntities(Set<AclConfigurationProvider.Check> checks) {
		Set<String> permittedEntities = new HashSet<>();
		checks.forEach(check -> {
			if (hasPermission(check.getId(), check.getType(), check.getPermission()))
				permittedEntities.add(check.getId());
		});
		return permittedEntities;
	}

    private boolean hasPermission(String id, String type, Permission[] requestedPermissions) {
        for (Permission currentPermission : requestedPermissions) {
            // Each single permission is asked separately; the first granted one ends the loop.
            if (securityHelper.hasPermission(id, type, currentPermission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasDefaultOrOverridePermission(String type, int permission) {
        // Uses the same * to % pattern rule as hasPermission, but checks type-level defaults and
        // overrides instead of a specific entity.
        if (type.contains("*")) {
            String filterType = type.replace("*", "%");
            Map<String, Integer> permissions = typeService.getTypePermissions(filterType);
            for (String t : permissions.keySet()) {
                if (hasExactDefaultOrOverridePermission(t, permission)) {
                    return true;
                }
            }
            return false;
        } else {
            return hasExactDefaultOrOverridePermission(type, permission);
        }
    }

    private boolean hasExactDefaultOrOverridePermission(String type, int permission) {
        boolean hasPermission = false;
        // Every sid of the current user, both the user itself and its roles, is tried, and the
        // first one that qualifies ends the search.
        Collection<Sid> currentUserSids = securityHelper.getCurrentUserSids();
        for (Sid sid : currentUserSids) {
            String name = AclSecurityUtil.getSidName(sid);
            boolean principal = AclSecurityUtil.isPrincipal(sid);

            // Checked cheapest first: a privileged sid wins without any lookup, then stored
            // defaults, then overrides. Short-circuiting keeps later lookups from running.
            if (privilegedRoles.isPrivileged(name, principal)
                    || hasDefaultPermission(name, principal, type, permission)
                    || hasOverridePermission(name, principal, type, permission)) {
                hasPermission = true;
                break;
            }

        }
        return hasPermission;
    }

    @Override
    public void filterCollection(Collection<?> items, String type,
            ProductSecurityPermission permission, IdRetrievalStrategy idRetriever) {
        securityHelper.filterCollection(items, type, permission, idRetriever);
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Secured Entity Overrides', 'READ') AND" +
                  "(#principal AND hasPermission(#sid, 'Platform.User', 'READ') OR !#principal AND hasPermission(#sid, 'Platform.Role', 'READ'))")
    public Collection<Ace> getOverrides(String sid, boolean principal) {
        // setup the return value
        Map<String, Ace> overrides = new HashMap<>();

        // get the stored override data from db
        Collection<AceOverride> storedOverrides = aclService.getOverrides(getSidIdentity(sid, principal));

        // Caches getEntities results per type, so each type is loaded and filtered only once per
        // call.
        Map<String, Collection<ControlledEntity>> entitiesByType = new HashMap<>();


        // populate the return data with overrides
        for (AceOverride override : storedOverrides) {
            Ace ace = overrides.get(override.getId() + ':' + override.getTypeName());
            // Only the first stored override for a key sets the masks; later rows with the same id
            // and type are skipped, not merged.
            if (ace == null) {
                ace = new Ace();
                ace.setId(override.getId());
                ace.setTypeName(override.getTypeName());
                overrides.put(override.getId() + ':' + override.getTypeName(), ace);

                ace.setGrantMask(override.getGrantPermission());
                ace.setDenyMask(override.getDenyPermission());

                // child entities flag comes from the matching controlled entity, cached per type
                ace.setChildEntitiesAllowed(false);
                Collection<ControlledEntity> entities;
                if (entitiesByType.containsKey(override.getTypeName())) {
                    entities = entitiesByType.get(override.getTypeName());
                } else {
                    // Goes through getEntities, whose PostFilter keeps only entities the caller
                    // can read, write, delete or execute.
                    entities = getEntities(override.getTypeName());
                    entitiesByType.put(override.getTypeName(), entities);
                }

                for (ControlledEntity entity : entities) {
                    if (entity.getId().equals(override.getId())) {
                        ace.setChildEntitiesAllowed(entity.isChildEntitiesAllowed());
                        break;
                    }
                }
            }
        }

        return new ArrayList<>(overrides.values());
    }

    @Override
    public Collection<Ace> getOverrides(String sid, boolean principal, String entityType) {
        // Reuses the full override list and keeps Aces whose type name equals entityType exactly,
        // case-sensitively.
        List<Ace> aces = getOverrides(sid, principal).parallelStream().filter(override -> {
            return entityType.equals(override.getTypeName());
        }).collect(Collectors.toList());

        return new ArrayList<>(aces);
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Secured Entity Overrides', 'WRITE') AND" +
                  "(#principal AND hasPermission(#sidName, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#sidName, 'Platform.Role', 'WRITE'))")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="OverrideUpdate",
            exceptionConvertsToError=true, objectId="#sidName",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void setOverrides(String sidName, boolean principal, Collection<Ace> overrides) {
        // Fails early for an unknown sid, so no overrides are stored for it.
        if (sidService.getSidMetadata(getSidIdentityMetadata(sidName, principal), false) == null) {
            throw new IllegalArgumentException("Unable to find sid name=" + sidName + ", principal=" + principal);
        }

        Map<ObjectIdentity, AceOverride> entityOverrides = new HashMap<>();
        for (Ace ace : overrides) {
            // The key is the type and id pair; Aces with a null id all map to one null key and are
            // merged together.
            ObjectIdentity id = createObjectIdentity(ace.getTypeName(), ace.getId());
            AceOverride override = entityOverrides.get(id);


            if (override == null) {
                override = new AceOverride();
                override.setId(ace.getId());
                override.setTypeName(ace.getTypeName());

                entityOverrides.put(id, override);
            }

            // Duplicate Aces for one entity are ORed: grant masks 1 and 2 become one override with
            // grant 3, and deny masks combine the same way.
            override.setGrantPermission(override.getGrantPermission() | ace.getGrantMask());
            override.setDenyPermission(override.getDenyPermission() | ace.getDenyMask());
        }

        // Only one merged override per entity is passed on.
        aclService.setOverrides(getSidIdentity(sidName, principal), entityOverrides.values());
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.System Secured Entity Overrides', 'DELETE')")
    @Audit(module="Platform", level=AuditLogger.Level.INFO, event="OverrideDelete",
            exceptionConvertsToError=true, objectId="#sidName",
            objectType=OBJECT_TYPE, tags= {"Configuration", "Security"})
    public void deleteOverrides(String sidName, boolean principal) {
        // Passes an empty collection for the sid; unlike setOverrides, the sid is not checked for
        // existence first.
        aclService.setOverrides(getSidIdentity(sidName, principal), new ArrayList<>());
    }

    @Override
    // TODO: Re-evaluate this; we may be filtering twice?
    @PostFilter("hasPermission(filterObject.id, #forType, 'READ') or " +
                "hasPermission(filterObject.id, #forType, 'WRITE') or " +
                "hasPermission(filterObject.id, #forType, 'DELETE') or " +
                "hasPermission(filterObject.id, #forType, 'EXECUTE')")
    public Collection<ControlledEntity> getEntities(String forType) {
        // Maps each entity id of the type to its child-entities flag.
        Map<String, Boolean> entities = aclService.getEntities(forType);

        Collection<ControlledEntity> controlledEntities = new ArrayList<>();
        for (String id : entities.keySet()) {
            // The PostFilter keeps an entity if the caller holds at least one of READ, WRITE,
            // DELETE or EXECUTE on it.
            ControlledEntity controlledEntity = new ControlledEntity(forType, id, entities.get(id));
            controlledEntities.add(controlledEntity);
        }

        return controlledEntities;
    }

    private void performCreate(String type, String id, String parentId, boolean canHaveChildren, String owner) {
        try {
            Acl parentAcl = null;
            if (parentId != null) {
                // The parent's identity uses the same type as the child, and parentId must name an
                // existing ACL of that type.
                parentAcl = aclService.readAclById(createObjectIdentity(type, parentId));
                if (parentAcl == null) {
                    throw new IllegalArgumentException("No parent found with id=" + parentId);
                }
            }

            aclService.createAcl(createObjectIdentity(type, id),
                                 parentAcl != null ? parentAcl.getObjectIdentity() : null,
                                 canHaveChildren, owner);
        }
        catch (AlreadyExistsException ignore) {
            if (log.isDebugEnabled()) {
                log.debug("Attempt to add existing type=" + type + ", id=" + id);
            }
        }
    }

    private boolean hasOverridePermission(String sidName, boolean principal, String forType, int permissionMask) {
        boolean hasPermission = false;

        for (AceOverride override : aclService.getOverrides(getSidIdentity(sidName, principal))) {
            // Type names are compared ignoring case, and any overlap between the grant mask and
            // the requested mask is enough; for example a grant of 2 against a request of 3
            // passes. The deny mask is not consulted here.
            if (override.getTypeName().equalsIgnoreCase(forType) && (override.getGrantPermission() & permissionMask) > 0) {
                hasPermission = true;
                break;
            }
        }

        return hasPermission;
    }

    @SystemMethod
    private boolean hasDefaultPermission(String sidName, boolean principal, String forType, int permissionMask) {
        boolean hasPermission = false;
        Map<String, Integer> sidDefaults = getSidDefaults(sidName, principal);
        // Type names must match exactly here, unlike the override check. Each requested bit is
        // tested alone, and the first one present in the sid's default for the type passes.
        for (Permission permission : SpectrumPermission.parseMask(permissionMask)) {
            if (sidDefaults.containsKey(forType)
                    && (sidDefaults.get(forType) & permission.getMask()) > 0) {
                hasPermission = true;
                break;
            }
        }
        return hasPermission;
    }

    private Map<String, Integer> buildPrivilegedRoleDefaults() {
        Map<String, Integer> privilegedRoleDefaults = new HashMap<>();

        // Gives every currently registered type the administration mask, so the result follows
        // later register and unregister calls.
        for (String typeName : getTypes().keySet()) {
            privilegedRoleDefaults.put(typeName, SpectrumPermission.ADMINISTRATION.getMask());
        }

        return privilegedRoleDefaults;
    }

    /**
     * Return an ObjectIdentity instance for the specified type and ID
     *
     * @param type the object type
     * @param id the object identifier
     *
     * @return The ObjectIdentity instance or null if the ID is null.
     */
    private ObjectIdentity createObjectIdentity(String type, Serializable id) {
        // A null id yields null, which lets optional parents and new parents be passed through as
        // null.
        if (id == null) {
            return null;
        }
        return new ObjectIdentityImpl(type, id);
    }

    /**
     * Principal names are converted and role names kept as is. getSidIdentityMetadata applies the
     * same rule, so ACL and metadata records refer to the same name.
     */
    private SidIdentity getSidIdentity(String name, boolean principal) {
        if (principal) {
            return new SidIdentity(usernameConverter.convertUsername(name), principal);
        } else {
            return new SidIdentity(name, principal);
        }
    }

    private SidIdentityMetadata getSidIdentityMetadata(String name, boolean principal) {
        if (principal) {
            return new SidIdentityMetadata(usernameConverter.convertUsername(name), principal);
        } else {
            return new SidIdentityMetadata(name, principal);
        }
    }

    @Override
    public boolean isExists(String name, boolean principal) {
        // Uses the same two-argument lookup as getSid, with no security annotation, so existence
        // can be checked without READ permission.
        SidMetadata metadata = sidService.getSidMetadata(getSidIdentityMetadata(name, principal), false);
        return metadata != null ? true : false;
    }

}
