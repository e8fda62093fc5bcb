/*
 * Reads and stores the account password policy through the injected persistence manager, and
 * checks an account's decrypted password against it. The checks run in order: minimum length, then
 * the user-ID rule, then the policy's regex when any requirement calls for it. The setter must run
 * before any other method, and each policy check fetches the policy anew.
 */
package com.pb.spectrum.platform.server.config.core.account.impl;

import com.g1.cdq.util.security.ColumnEncryptor;
import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.AccountPasswordValidationError;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.config.persistence.api.account.AccountPasswordPolicyPersistenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountPasswordPolicyEntity	
{
	private AccountPasswordPolicyPersistenceManager	accountPasswordPolicyPersistenceManager;

	/*
	 * Create setXXX methods for all the Spring injected properties.
	 */
	public void setAccountPasswordPolicyPersistenceManager(AccountPasswordPolicyPersistenceManager accountPasswordPolicyPersistenceManager)
	{
		this.accountPasswordPolicyPersistenceManager = accountPasswordPolicyPersistenceManager;
	}

	public AccountPasswordPolicy getPasswordPolicy()
	{
		// Each call goes to the persistence manager, because nothing is cached in this class.
		return this.accountPasswordPolicyPersistenceManager.getPolicy();
	}

	public void updatePasswordPolicy(AccountPasswordPolicy policy)
	{
		// updateRegex runs before persist, so whatever it changes on the policy is what gets
		// stored.
		policy.updateRegex();
		this.accountPasswordPolicyPersistenceManager.persist(policy);
	}

	/**
	 * Checks the account's decrypted password against the current password policy.
	 */
	public boolean validate(UserAccount account)
	{
		AccountPasswordPolicy policy = this.getPasswordPolicy();
		if (account.getPassword() == null)
			return false;

		ColumnEncryptor columnEncryptor = ColumnEncryptor.getInstance();
		String accountPassword = columnEncryptor.decrypt(account.getPassword());

		if (accountPassword.length() < policy.getMinLength())
		{
			return false;
		}
		// String.equals is case-sensitive, so a password that differs from the name only in letter
		// case still passes this rule.
		if (!policy.canMatchUserID() && accountPassword.equals(account.getName()))
		{
			return false;
		}
		// checks for all conditions except repeated allowed if repeated allowed is
		// set && other condition are chosen
		if (!isComplexAllowed())
		{
			// With no character requirement and repeats allowed, the length and user-ID checks are
			// the whole policy.
			return true;
		}
		if (isComplexAllowed())
		{
			String validation = policy.getComplexValidationRule();
			// Each literal occurrence of minLength in the rule becomes the number, so with a
			// minimum of 8 a fragment {minLength,} becomes {8,}.
			validation = validation.replace("minLength", Integer.toString(policy.getMinLength()));          
			Pattern pattern = Pattern.compile(validation);
			Matcher matcher = pattern.matcher(accountPassword);
			// find accepts a match anywhere in the password, so the rule must carry its own
			// anchors to constrain the whole string.
			if (!matcher.find())
			{
				return false;
			}
		}
		return true;
	}
/**
 * This method is used to check if the regex validation should be used or not
 */
	private boolean isComplexAllowed()
	{
		// Returns false only when all four character requirements are off and repeated characters
		// are allowed; any one requirement on, or repeats forbidden, turns the regex check on.
		if(!getPasswordPolicy().isRequiresLowerCaseLetter() && !getPasswordPolicy().isRequiresNumber() && !getPasswordPolicy().isRequiresSpecialCharacters()
			&& !getPasswordPolicy().isRequiresUpperCaseLetter()  && getPasswordPolicy().isAllowRepeatedCharacters())
		{
			return false;
		}
		return true;
	}
/***
 * Builds the list of error messages describing the password requirements of the current policy.
 */
	public List<AccountPasswordValidationError>  getErrorMessageWithoutRegex()
	{  
		List<AccountPasswordValidationError> message=new ArrayList <AccountPasswordValidationError>();
		// The header entry always comes first, followed by one entry per active requirement in a
		// fixed order.
		message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_HEADER_ERROR", "The password provided does not meet minimum requirement."));
		
		if(!getPasswordPolicy().isAllowRepeatedCharacters())
			message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_NO_REPEATED_CHARACTERS_ALLOWED", "No repeated characters Allowed"));
		
		if (getPasswordPolicy().isRequiresUpperCaseLetter())
			message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_UPPER_CASE_ERROR", "Require to include UpperCase letter."));

		if (getPasswordPolicy().isRequiresLowerCaseLetter())
			message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_LOWER_CASE_ERROR", "Require to include LowerCase letter."));
		
		if (getPasswordPolicy().isRequiresNumber())
		    message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_DIGIT_ERROR", "Require to include Number."));
		
		if (getPasswordPolicy().isRequiresSpecialCharacters())
		    message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_SPECIALCHAR_ERROR", "Require to include Special Character."));
		
		   
		// The no-space entry is added whatever the policy says, so the list always holds at least
		// two entries.
		message.add(new AccountPasswordValidationError("", "PASSWORD_VALIDATION_SPACE_ERROR", "No Space Allowed"));

		return message;
}
}
