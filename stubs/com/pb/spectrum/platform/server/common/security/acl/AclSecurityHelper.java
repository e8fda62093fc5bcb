// Stand-in for the host's permission evaluator: answers for the SIDs of an authentication (the
// current one by default) from the in-memory SID and ACL stores. A privileged SID passes; otherwise
// overrides on the entity or its ancestors decide (deny first), then the SIDs' default masks.
package com.pb.spectrum.platform.server.common.security.acl;

import com.g1.dcg.server.security.UsernameConverter;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.common.security.persistence.api.acl.AceOverride;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentity;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.common.security.config.acl.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AclSecurityHelper {
    private static final int ALL_PERMISSIONS = Arrays.stream(SpectrumPermission.values()).mapToInt(SpectrumPermission::getMask).sum();
    private SpectrumMutableAclService aclService;
    private MutableSidMetadataService sidService;
    private SpectrumPrivilegedRoles privilegedRoles;
    private UsernameConverter usernameConverter;

    public void setAclService(SpectrumMutableAclService aclService) {
        this.aclService = aclService;
    }

    public void setSidService(MutableSidMetadataService sidService) {
        this.sidService = sidService;
    }

    public void setPrivilegedRoles(SpectrumPrivilegedRoles privilegedRoles) {
        this.privilegedRoles = privilegedRoles;
    }

    public void setUsernameConverter(UsernameConverter usernameConverter) {
        this.usernameConverter = usernameConverter;
    }

    public Collection<Sid> getCurrentUserSids() {
        return getSids(SecurityContextHolder.getContext().getAuthentication());
    }

    public boolean hasPermission(String id, String type, Permission permission) {
        return (getPermissions(type, id) & permission.getMask()) != 0;
    }

    public boolean hasPermission(String id, String type, ProductSecurityPermission permission) {
        return (getPermissions(type, id) & permission.getMask()) != 0;
    }

    public int getPermissions(String type, String id) {
        return getPermissions(SecurityContextHolder.getContext().getAuthentication(), type, id);
    }

    /** The mask of the permissions the authentication holds on the entity. */
    public int getPermissions(Authentication authentication, String type, String id) {
        Collection<Sid> sids = getSids(authentication);
        for (Sid sid : sids) {
            if (privilegedRoles.isPrivileged(AclSecurityUtil.getSidName(sid), AclSecurityUtil.isPrincipal(sid))) {
                return ALL_PERMISSIONS;
            }
        }
        int granted = 0;
        int decided = 0;
        List<AceOverride> overrides = new ArrayList<>();
        for (Sid sid : sids) {
            overrides.addAll(aclService.getOverrides(identity(sid)));
        }
        for (ObjectIdentity entity = id == null ? null : new ObjectIdentityImpl(type, id); entity != null; entity = aclService.getParent(entity)) {
            int grant = 0;
            int deny = 0;
            for (AceOverride override : overrides) {
                if (SpectrumMutableAclService.matches(override, entity)) {
                    grant |= override.getGrantPermission();
                    deny |= override.getDenyPermission();
                }
            }
            granted |= grant & ~deny & ~decided;
            decided |= grant | deny;
        }
        for (Sid sid : sids) {
            SidIdentity identity = identity(sid);
            SidMetadata metadata = sidService.getSidMetadata(new SidIdentityMetadata(identity.getSidName(), identity.isPrincipal()));
            if (metadata != null && metadata.getDefaults().containsKey(type)) {
                granted |= metadata.getDefaults().get(type) & ~decided;
            }
        }
        return granted;
    }

    public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever) {
        items.removeIf(item -> !hasPermission(String.valueOf(idRetriever.getId(item)), type, permission));
    }

    public boolean hasAnyRole(String... roles) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return false;
        }
        List<String> wanted = Arrays.asList(roles);
        return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).anyMatch(wanted::contains);
    }

    private Collection<Sid> getSids(Authentication authentication) {
        List<Sid> sids = new ArrayList<>();
        if (authentication != null) {
            sids.add(new PrincipalSid(usernameConverter.convertUsername(authentication.getName())));
            authentication.getAuthorities().forEach(a -> sids.add(new GrantedAuthoritySid(a.getAuthority())));
        }
        return sids;
    }

    private static SidIdentity identity(Sid sid) {
        return new SidIdentity(AclSecurityUtil.getSidName(sid), AclSecurityUtil.isPrincipal(sid));
    }
}
