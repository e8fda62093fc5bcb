package com.pb.spectrum.platform.server.config.core.account.impl;

import com.g1.dcg.server.security.LoginListener;
import com.g1.dcg.server.security.LoginMonitor;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.api.account.FailedLoginConfigurationProvider;

import java.io.Serializable;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * This class is responsible for keeping track of failed logins. The class supports disabling an account based on
 * the number of failed attempts based on the configuration maintained in {@link com.pb.spectrum.platform.server.config.core.account.impl.AccountPasswordPolicyEntity AccountPasswordPolicyEntity}.
 * A negative maximum failed login count indicates disabling accounts on failed attempts has been disabled.
 * <p>
 * This is an implementation of {@link com.pb.spectrum.platform.server.config.api.account.FailedLoginConfigurationProvider FailedLoginConfigurationProvider}.    
 */
public class FailedLoginConfigurationManager implements LoginListener, FailedLoginConfigurationProvider {
	private final static Logger	logger			= LoggerFactory.getLogger(FailedLoginConfigurationManager.class);

	private static final String	OBJECT_TYPE		= "Account";

	/**
	 * Defaults to 5; a negative value turns off tracking and disabling entirely, while 0 disables
	 * on the first failure.
	 */
	private int	maxFailedAttempts = 5;

	private AccountPasswordPolicyEntity	accountPasswordPolicyEntity;

	private EntityCache<String, UserAttempts>	failedAttemptCache;

	private MutableUserAccountService	userAccountService;
	
	private AuditLogger auditLogger;
	
	private boolean	enableSuccessfulLoginAudit;
	
	private LoginMonitor loginMonitor;

	public void setAccountPasswordPolicyEntity(AccountPasswordPolicyEntity accountPasswordPolicyEntity)
	{
		this.accountPasswordPolicyEntity = accountPasswordPolicyEntity;
	}

	public void setMaxFailedAttempts(int value)
	{
		this.maxFailedAttempts = value;
	}

	public void setFailedAttemptCache(EntityCache<String, UserAttempts> cache)
	{
		this.failedAttemptCache = cache;
	}

	public void setUserAccountService(MutableUserAccountService userAccountService)
	{
		this.userAccountService = userAccountService;
	}
	
	public void setAuditLogger(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}
	
	public void setEnableSuccessfulLoginAudit(boolean enableSuccessfulLoginAudit) {
		this.enableSuccessfulLoginAudit = enableSuccessfulLoginAudit;
	}
	
	public void setLoginMonitor(LoginMonitor loginMonitor) {
		this.loginMonitor = loginMonitor;
	}
	
	public void initialize() {
		// Must run after the login monitor is injected; until then this listener receives no login
		// events.
		this.loginMonitor.registerListener(this);
	}

	@Override
	/**
	 * When event authentication succeed.Remove the entry from cache storing
	 * user failAttempts. This is to eliminate false positives.
	 * 
	 */
	public void resetFailAttempts(String name) {
		// With tracking off, successful logins are neither audited nor cleared from the cache.
		if (!isEnabled()) {
			return;
		}
		
		if (this.enableSuccessfulLoginAudit) {
			LogEvent logEvent = new LogEvent(name, OBJECT_TYPE, "Authentication");
			logEvent.tag(new String[] { "Security" });
			logEvent.tag(new String[] { "Login" });
			this.auditLogger.log("Platform", AuditLogger.Level.INFO, logEvent, "Successful login", new Object[0]);
		}

		// Removing the record means the failure count restarts from zero after any successful
		// login, so only consecutive failures lead to disabling.
		UserAttempts currentAttempts = failedAttemptCache.remove(name);
		if (currentAttempts != null) {
			logger.debug("Removed existing failed attempts record for {}", name);
		}
	}

	@Override
	/** {@inheritDoc} */
	@Transactional
	public void updateFailAttempts(String name) {
		// The failed attempt is audited before the enabled check, so it is logged even when
		// tracking is off.
		LogEvent logEvent = new LogEvent(name, OBJECT_TYPE, "Authentication");
		logEvent.tag(new String[] { "Security" });
		logEvent.tag(new String[] { "Login" });
		this.auditLogger.log("Platform", AuditLogger.Level.WARN, logEvent, "Unsuccessful login attempt", new Object[0]);

		if (!isEnabled()) {
			return;
		}

		int failures = incrementFailures(name);
		// Uses >= so every failure at or beyond the limit retries the disable; disableAccount
		// skips accounts that are already disabled.
		if (failures >= this.maxFailedAttempts) {
			disableAccount(name);
		}
	}

	/**
	 * Increment the number of failed attempts, creating an object to keep track of failed attempts
	 * if none is cached yet, and store it back in the cache.
	 *
	 * @param name The username for which to increment failed attempts.
	 *
	 * @return The current failed login count for the username.
	 */
	private int incrementFailures(String name) {
		// lockAndGet and putAndUnlock bracket the read-increment-write so concurrent failures for
		// the same name are not lost; putAndUnlock must be reached on every path or the entry
		// stays locked.
		UserAttempts attempts = failedAttemptCache.lockAndGet(name);
		if (attempts == null) {
			// A new record starts at 0 and becomes 1 on this first failure.
			attempts = new UserAttempts(name);
		}
		int failures = attempts.incrementAttempts();
		logger.debug("Failed login for {}: {} of {}", new Object[] { name, Integer.valueOf(failures), Integer.valueOf(this.maxFailedAttempts) });
		failedAttemptCache.putAndUnlock(attempts);
		return failures;
	}

	/**
	 * Disables an account by setting the password null and disabling the account on UserAccountService,
	 * if the password policy requires disabling accounts on failed logins.
	 *
	 * @param name The username of the account to disable.
	 */
	private void disableAccount(String name) {
		// Unknown user names are still counted in the cache but never disable anything.
		UserAccount account = userAccountService.getAccount(name);
		if (account != null) {
			// The count alone does not disable the account; the password policy must also request
			// disabling on failed login.
			if (account.isEnabled() && accountPasswordPolicyEntity.getPasswordPolicy().getDisableAccountOnFailedLogin()) {
				LogEvent logEvent = new LogEvent(name, OBJECT_TYPE, "Authentication");
				logEvent.tag(new String[] { "Security" });
				this.auditLogger.log("Platform", AuditLogger.Level.WARN, logEvent, "Disabling account for user " + name, new Object[0]);
				logger.warn("Disabling account for user {} after {} failed login attempts", name, Integer.valueOf(this.maxFailedAttempts));
				// Clearing the password as well as the enabled flag means re-enabling the account
				// alone does not restore the old credentials.
				account.setPassword(null);
				account.setEnabled(false);

				this.userAccountService.updateAccount(account);
			}
		}
	}
	/**
	 * If maximum number of failed attempts is a non-negative number failed logins will be tracked else not.  
	 * @return True if the max failed attempts setting is a non-negative number, otherwise false.
	 */
	private boolean isEnabled() {
		return (this.maxFailedAttempts >= 0);
	}

	/**
	 * Object stored in the cache to keep track of number of failed attempts for a Username.
	 */
	@NodeEntity(name = "UserLoginAttempts")
	public static class UserAttempts implements Serializable
	{
		/**
		 * The username is the cache key, matching the name passed to lockAndGet and remove.
		 */
		@Id
		private String				username;

		@Property
		private int					attempts			= 0;

		@Property
		private Date				lastModified;
		
		public UserAttempts() {
			this.attempts = 0;
		}

		/**
		 * Constructor. Initializes the object with the specified username.
		 */
		public UserAttempts(String name) {
			this();
			this.setUsername(name);
		}

		/**
		 * Gets the username for which this is keeping track of failed attempts.
		 * 
		 * @return The username.
		 */
		public String getUsername() {
			return this.username;
		}

		/**
		 * Sets the username for which this is keeping track of failed attempts.
		 * 
		 * @param username The username.
		 */
		public void setUsername(String username) {
			this.username = username;
		}

		/**
		 * The current count of failed attempts.
		 */
		public int getAttempts() {
			return this.attempts;
		}

		/**
		 * Increment the number of failed attempts.  Also updates the last modified date.
		 * 
		 * @return The number of failed attempts.
		 */
		public int incrementAttempts() {
			this.attempts++;
			// lastModified is set only here, so it stays null until the first failure is counted.
			this.lastModified = new Date();
			return this.attempts;
		}

		/**
		 * The last date/time the number of failed attempts was modified.
		 */
		public Date getLastModified() {
			return this.lastModified;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("UserAttempts [username=");
			builder.append(this.username);
			builder.append(", attempts=");
			builder.append(this.attempts);
			builder.append(", lastModified=");
			builder.append(this.lastModified);
			builder.append("]");
			
			return builder.toString();
		}
	}

	@Override
	/** {@inheritDoc} */
	public void loginSucceeded(String name) {
		// Delegates so listener events and direct calls share the same enabled check and auditing.
		resetFailAttempts(name);
	}

	@Override
	/** {@inheritDoc} */
	public void loginFailed(String name) {
		updateFailAttempts(name);
	}

}
