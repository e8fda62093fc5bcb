/*
 * Exposes product-facing ACL operations by handing calls to the account manager, the ACL
 * configuration manager and the ACL security helper. Permission reads build or take an
 * Authentication and ask the helper for an integer mask, and setPermissions on a Securable turns
 * that mask into names through the permissionStrings map. Writing a permission for one entity
 * reads the sid's whole override list, edits or adds one ACE, and stores the full list again
 * through setOverrides. All four collaborators arrive through setters and must be set before any
 * method is called.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.ControlledEntity;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;

public class ProductAclConfigurationManager implements ProductAclManager {
	private AccountConfigurationManager accountConfigurationManager;
	private AclConfigurationManager aclConfigurationManager;
	private AclSecurityHelper aclSecurityHelper;
	/**
	 * Maps a single permission's mask value to the name placed on a Securable; only
	 * setPermissions(Securable) reads it.
	 */
	private Map<Integer, String> permissionStrings;
	
	public void setAccountConfigurationManager(AccountConfigurationManager configMgr) {
		this.accountConfigurationManager = configMgr;
	}
	
	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}
	
	public void setAclSecurityHelper(AclSecurityHelper securityHelper) {
		this.aclSecurityHelper = securityHelper;
	}
	
	public void setPermissionStrings(Map<Integer, String> permissionStrings) {
		this.permissionStrings = permissionStrings;
	}

	/**
	 * Roles are gathered only when sid is a principal; for any other sid the Authentication
	 * carries an empty role list. A principal whose lookup returns a null account also gets no
	 * roles, and a lookup failure for a non-system user is rethrown wrapped in
	 * ProductSecurityException.
	 */
	@SystemMethod
	public int getPermissions(String sid, boolean principal, String entityType, String entityId) throws ProductSecurityException {
		Collection<String> roles = new ArrayList<String>();
		// Look up the user's roles; a system user without an account is treated as admin
		if(principal) {
			try {
				UserAccount userAccount = accountConfigurationManager.getAccount(sid);
				if(userAccount != null) {
					roles.addAll(userAccount.getRoles());
				}
			} catch(AccountConfigurationException e) {
				if(SecurityHelper.getInstance().isSystemUser(sid)) {
					roles.add("admin");
				} else {
					throw new ProductSecurityException(e);
				}
			}
		}
		
		Authentication authentication = AclSecurityUtil.createAuthentication(sid, principal, roles);
		
		return aclSecurityHelper.getPermissions(authentication, entityType, entityId);
	}

	/**
	 * Checks the caller's current Authentication from SecurityHelper instead of building one from
	 * a sid and its account roles.
	 */
	@Override
	public int getPermissions(String entityType, String entityId) {
		return aclSecurityHelper.getPermissions(SecurityHelper.getInstance().getAuthentication(), entityType, entityId);
	}
	
	@Override
	public void setPermissions(Securable securable) {
		// A null securable is left alone; otherwise the names found for each permission in the
		// mask are handed to it, and duplicate names collapse in the set.
		if(securable != null) {
			int permissionMask = aclSecurityHelper.getPermissions(securable.getType(), securable.getIdentifier().toString());
			Permission[] permissions = SpectrumPermission.parseMask(permissionMask);
			Set<String> permissionValues = new HashSet<String>();
			assert permissions != null;
			for(Permission perm : permissions) {
				permissionValues.add(permissionStrings.get(perm.getMask()));
			}
			securable.setPermissions(permissionValues);
		}
	}

	@Override
	@SystemMethod
	public void setPermissions(String sid, boolean principal, Collection<Ace> permissions) {
		aclConfigurationManager.setOverrides(sid, principal, permissions);
	}

	@SystemMethod
	@Override
	public void setPermissions(String sid, boolean principal, String entityType, String entityId, int permissionMask) {
		int grantMask = (permissionMask > 0) ? permissionMask : 0;
		int denyMask = (permissionMask == 0) ? 63 : 0;
		
		// Get the existing overrides
		List<Ace> overrides = new ArrayList<Ace>(aclConfigurationManager.getOverrides(sid, principal));
		boolean foundMatch = false;
		// Only the first ACE matching both type and id is changed; the break leaves any later
		// match untouched.
		for(Ace ace : overrides) {
			if(ace.getTypeName().equals(entityType) && ace.getId().equals(entityId)) {
				foundMatch = true;
				
				ace.setGrantMask(grantMask);
				ace.setDenyMask(denyMask);
				
				break;
			}
		}
		
		// If did not find a match, add this override so that it can be set
		if(!foundMatch) {
			overrides.add(new Ace(entityType, entityId, grantMask, denyMask));
		}

		// Writes back the whole list, so overrides for other entities are passed along unchanged
		// with the new or edited one.
		setPermissions(sid, principal, overrides);
	}
	
	@Override
	public Collection<Ace> getPermissionOverrides(String sid, boolean principal) {
		return aclConfigurationManager.getOverrides(sid, principal);
	}
	
	@Override
	public Collection<Ace> getPermissionOverrides(String sid, boolean principal, String entityType) {
		return aclConfigurationManager.getOverrides(sid, principal, entityType);
	}

	@Override
	public Collection<ControlledEntity> getEntities(String entityType) { 
		Collection<ControlledEntity> returnedEntities = new ArrayList<ControlledEntity>();
		Collection<com.pb.spectrum.platform.server.config.core.acl.ControlledEntity> entities = aclConfigurationManager.getEntities(entityType);
		if(entities != null && !entities.isEmpty()) {
			for(com.pb.spectrum.platform.server.config.core.acl.ControlledEntity entity : entities) {
				returnedEntities.add(new ControlledEntity(entity.getType(), entity.getId(), entity.isChildEntitiesAllowed()));
			}
		}
		
		return returnedEntities;
	}
}
