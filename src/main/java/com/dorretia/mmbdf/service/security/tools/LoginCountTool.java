/*
 * Limits password attempts per account by keeping a failure count in a named cache scope.
 * testifyPassword refuses without checking the password once the count reaches maxcount. A correct
 * password deletes the count, and a wrong one increments it. getRestCount reports how many
 * attempts remain.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.tools.api.ILoginCountTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginCountTool implements ILoginCountTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginCountTool.class);

	public static final String LOGIN_COUNT_SCOPE = "login_count";

	private volatile static ILoginCountTool singletonInstance = null;

	private int timeout = 1800;
	private int maxcount = 3;

	/**
	 * The field initial values are replaced by the configured ones before the cache scope is
	 * registered. The scope therefore gets the configured timeout, not 1800.
	 */
	private LoginCountTool() {
		maxcount = SecurityAPI.securityConfiguration().getIntProp("ESAPI.loginCountTool.maxcount");
		timeout = SecurityAPI.securityConfiguration().getIntProp("ESAPI.loginCountTool.timeout");
		SecurityAPI.cacheTool().addScope(LOGIN_COUNT_SCOPE, timeout, true);
	}

	public static ILoginCountTool getInstance() {
		if (singletonInstance == null) {
			synchronized (LoginCountTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new LoginCountTool();
				}
			}
		}

		return singletonInstance;
	}

	@Override
	public boolean testifyPassword(String accountName, String pwd, String hash) throws Exception {
		// The lockout check runs before the hash comparison, so a locked account fails even with
		// the right password and its count is not raised further.
		boolean matched = checkCount(accountName);
		if (!matched) {
			return false;
		}

		matched = SecurityAPI.encryptor().checkPassword(pwd, hash);
		if (matched) {
			deleteCount(accountName);
			return true;
		}

		addCount(accountName);

		return false;
	}

	@Override
	public Integer getCount(String accountName) {
		return SecurityAPI.cacheTool().getValue(LOGIN_COUNT_SCOPE, accountName);
	}

	@Override
	public Integer getRestCount(String accountName) {
		Integer i = SecurityAPI.cacheTool().getValue(LOGIN_COUNT_SCOPE, accountName);
		if (i == null) {
			// No cached entry means no recorded failures. For example, with maxcount 3 and one
			// failure this returns 3 - 1 = 2.
			return maxcount;
		}
		return maxcount - i;
	}

	@Override
	public Boolean checkCount(String accountName) {
		Integer count = getCount(accountName);
		if (count != null) {
			// With maxcount 3, the third failure stores 3, and from then on 3 >= 3 blocks every
			// attempt.
			if (count >= maxcount) {
				return false;
			}
		}

		return true;
	}

	@Override
	public synchronized Integer addCount(String accountName) {
		Integer count = getCount(accountName);
		if (count == null) {
			count = 0;
		}

		SecurityAPI.cacheTool().setValue(LOGIN_COUNT_SCOPE, accountName, ++count);

		return count;
	}

	@Override
	public void deleteCount(String accountName) {
		SecurityAPI.cacheTool().deleteValue(LOGIN_COUNT_SCOPE, accountName);
	}
}
