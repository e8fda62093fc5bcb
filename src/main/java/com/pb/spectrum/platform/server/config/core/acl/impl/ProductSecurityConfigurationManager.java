/*
 * Serves the product security API by passing each call to one of four injected collaborators: the
 * ACL configuration provider for entity types, entities and roles, the ACL security helper for
 * checks and collection filtering, the account provider for users, roles and passwords, and the
 * security helper for login and the system token. Account errors are mostly rethrown as
 * ProductSecurityException, while listUsers turns them into an unchecked RuntimeException. The
 * current username and token come from the SecurityHelper singleton rather than the injected
 * helper. All collaborators are set through setters and must be in place before use.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.api.security.ProductSecurityUser;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.security.ProductSecurityConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ProductSecurityConfigurationManager implements ProductSecurityManager, ProductSecurityConfigurationProvider {
	private final static Logger logger = LoggerFactory.getLogger(ProductSecurityConfigurationManager.class);
	
	private AclConfigurationProvider aclConfigurationProvider;
	private AclSecurityHelper aclSecurityHelper;
	private SecurityHelper securityHelper;
	private AccountConfigurationProvider accountConfigurationProvider;
                    
	public void setAclConfigurationProvider(AclConfigurationProvider provider) {
		this.aclConfigurationProvider = provider;
	}

	public void setAclSecurityHelper(AclSecurityHelper securityHelper) {
		this.aclSecurityHelper = securityHelper;
	}
	
	public void setSecurityHelper(SecurityHelper helper) {
		this.securityHelper = helper;
	}
	
	public void setAccountConfigurationProvider(AccountConfigurationProvider provider) {
		this.accountConfigurationProvider = provider;
	}
	
	/**
	 * Converts the product permissions to the provider's form and registers the type with the flag
	 * argument false.
	 */
	@Override
	public void registerControlledEntityType(String type, ProductSecurityPermission... allowablePermissions) {
		aclConfigurationProvider.registerType(type, ProductSecurityPermission.convert(allowablePermissions), false);
	}
	
	/**
	 * Any exception from the provider, checked or unchecked, is wrapped with the type name in the
	 * message.
	 */
	@Override
	public void unregisterControlledEntityType(String type) throws ProductSecurityException {
		try {
			aclConfigurationProvider.unregisterType(type);
		} catch (Exception e) {
			throw new ProductSecurityException("Unable to unregister type=" + type, e);
		}
	}

	@Override
	public void createControlledEntity(String type, String id) {
		createControlledEntity(type, id, (String) null);
	}

	@Override
	public void createControlledEntity(String type, String id, String parentId) {
		createControlledEntity(type, id, parentId, false);
	}

	@Override
	public void createControlledEntity(String type, String id, boolean canHaveChildren) {
		createControlledEntity(type, id, null, canHaveChildren);
	}
	
	@Override
	public void createControlledEntity(String type, String id, String parentId, boolean canHaveChildren) {
		aclConfigurationProvider.createAce(type, id, parentId, canHaveChildren);
	}

	@Override
	public void updateParent(String type, String id, String newParentId) {
		aclConfigurationProvider.updateParent(type, id, newParentId);
	}
	
	@Override
	public void deleteControlledEntity(String type, String id) {
		aclConfigurationProvider.deleteAce(type, id);
	}

	@Override
	public void deleteControlledEntities(String type, String id) {
		aclConfigurationProvider.deleteAces(type, id);
	}

	@Override
	public void addRole(ProductSecurityRole role) {
		addRole(role, true);
	}
	
	@Override
	public void addRole(ProductSecurityRole role, boolean readOnly) {
		aclConfigurationProvider.addRole(role, readOnly);
	}
	
	@Override
	public void addUser(ProductSecurityUser user) throws ProductSecurityException {
		// ProductSecurityUser needs to be translated to com.g1.dcg.server.security.UserAccount
		try {
			// The password goes in plain: addAccount encrypts it before storing. The new account is
			// always created with the flag set to true.
			UserAccount account = new UserAccount(
				user.getName(),
				user.getPassword(),
				user.getDescription(),
				user.getEmailAddress(),
				true,
				user.getRoles()
			);
			accountConfigurationProvider.addAccount(account);
			
		} catch (AccountConfigurationException e) {
			throw new ProductSecurityException(e);
		} 
	}

	@Override
	public Collection<String> listRoles() {
		return aclConfigurationProvider.listRoles();
	}
	
	@Override
	public boolean isRoleReadOnly(String role) {
		return aclConfigurationProvider.isRoleReadOnly(role);
	}

	@Override
	public boolean hasAnyRole(String... roles) {
		return aclSecurityHelper.hasAnyRole(roles);
	}

	@Override
	public Set<String> listUserRoles(String username) throws ProductSecurityException {
		Set<String>roles = new HashSet<String>();

		try {
			UserAccount account = accountConfigurationProvider.getAccount(username);
			if (account != null) {
				roles.addAll(account.getRoles());
			}

			return roles;

		} catch (AccountConfigurationException e) {
			logger.debug("Error retrieving account for "+username, e);
			throw new ProductSecurityException(e);
		}
	}

	@Override
	@Transactional
	public void setUserRoles(String username, Set<String> roles) throws ProductSecurityException {
		try {
			UserAccount account = accountConfigurationProvider.getAccount(username);
			if (account != null) {
				account.setRoles(roles);
				accountConfigurationProvider.updateAccount(account);
			}

		} catch (AccountConfigurationException e) {
			throw new ProductSecurityException(e);
		} 
	}

	@Override
	public boolean hasPermission(String id, String type, ProductSecurityPermission permission) {
		// Support "*" in ControlledEntity type
		if(type.contains("*")) {
			return aclConfigurationProvider.hasPermission(id, type, permission.getMask());
		} else {
			return aclSecurityHelper.hasPermission(id, type, permission);
		}
	}

	@Override
	public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever) {
		aclSecurityHelper.filterCollection(items, type, permission, idRetriever);
	}

	/**
	 * Uses hasPermission, so wildcard types apply here too; a denial reports the logged-in
	 * username together with the id, type and permission.
	 */
	@Override
	public void checkPermission(String id, String type, ProductSecurityPermission permission)
		throws ProductSecurityAccessDeniedException {
		if (!hasPermission(id, type, permission)) {
			throw new ProductSecurityAccessDeniedException(
				SecurityHelper.getInstance().getLoggedInUsername(),
				id,
				type,
				permission
			);
		}
	}

	@Override
	public String getCurrentLoggedInUsername() {
		return SecurityHelper.getInstance().getLoggedInUsername();
	}
	
	@Override
	public String getCurrentLoggedInToken() {
		return SecurityHelper.getInstance().getLoggedInToken();
	}
	
	@Override
	public Collection<AccountInfo> listUsers() {
		try {
			List<AccountInfo> users = new ArrayList<AccountInfo>();
			for(UserAccount acct : accountConfigurationProvider.getAccounts()) {
				users.add(new AccountInfo(acct.getName(), acct.getEmailAddress()));
			}
			return users;
		} catch(AccountConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void renameControlledEntity(String type, String id, String newId) {
		aclConfigurationProvider.renameAce(type, id, newId);
	}

	@Override
	public void copyControlledEntity(String type, String id, String newId, String newParentId) {
		aclConfigurationProvider.copyAce(type, id, newId, newParentId);
	}
    
    @Override
    public void login(String username, String password) throws ProductAuthenticationException {
    	try {
    		securityHelper.login(username, password, false);
    	} catch(AuthenticationException e) {
    		throw new ProductAuthenticationException("Invalid username or password.  Unable to authenticate.");
    	}
    }

	@Override
	public void changePassword(String username, String newPassword) throws ProductSecurityException  {
		try {
            accountConfigurationProvider.changePassword(username, newPassword);
		} catch (AccountConfigurationException e) {
             throw new ProductSecurityException(e.getMessage());
		}
	}

	@Override
	public String getSystemToken() {
		return securityHelper.getSystemToken();
	}
}
