/*
 * Defines a cache addressed by scope and key, or by scope, namespace and field for hashes. Each
 * scope carries an expiry in seconds and a flag for renewing that expiry on read.
 */
package com.dorretia.mmbdf.service.cache.tool.api;

import java.util.Map;

public interface ICacheTool {
	public static final String CACHE_TOOL = "ESAPI.cacheTool";
	/**
	 * Configuration key holding the list of scope names loaded at startup.
	 */
	public static final String CACHE_TOOL_SCOPES = CACHE_TOOL + ".scopes";
	/**
	 * Prefix for per-scope settings: scope "token" uses ESAPI.cacheTool.scope.token.timeout and
	 * ESAPI.cacheTool.scope.token.renewFlag.
	 */
	public static final String CACHE_TOOL_SCOPE_PREFIX = CACHE_TOOL + ".scope.";
	
	/**
	 * @param scope
	 * @param timeout 过期时间（单位s）
	 * @param flag false:不刷新缓存有效期；true:读后刷新缓存有效期
	 */
	void addScope(final String scope, final int timeout, final boolean flag);

	boolean containsScope(final String scope);

	void renameHash(final String oldScope, final String oldKey, final String newScope, final String newKey);

	void copyHash(final String oldScope, final String oldKey, final String newScope, final String newKey);

	boolean hasKey(final String scope, final String key);

	boolean hasHashKey(final String scope, final String namespace, final String key);

	<T> T getValue(final String scope, final String key);

	void setValue(final String scope, final String key, final Object value);

	void deleteValue(final String scope, final String key);
	
	<T> T getHashValue(final String scope, final String namespace, final String key);
	
	void setHashValue(final String scope, final String namespace, final String key, final Object value);

	Map getHash(final String scope, final String namespace);
	
	void setHash(final String scope, final String namespace, final Map map);

	void deleteHashValue(final String scope, final String namespace, final String key);
}
