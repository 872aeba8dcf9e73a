/*
 * Implements ICacheTool as a process-wide singleton that keeps named scopes in two static maps:
 * scopes with a positive timeout become Guava LoadingCaches, and scopes with timeout 0 become
 * ConcurrentHashMaps with no expiry. Scopes are created from configuration when the single
 * instance is built, or later through addScope. Each value or hash call looks the scope up in
 * SCOPES first, then in SCOPES0, and throws a RuntimeException when neither holds it. Hash calls
 * treat the value stored under a namespace as a Map of keys to values.
 */
package com.dorretia.mmbdf.service.cache.tool;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.cache.tool.api.ICacheTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * guava jar 实现的缓存服务工具类
 * 
 * <pre>
 *             封装guava的cache缓存实现方式
 *             缓存策略仅暂时实现对象缓存，暂不实现指定条数缓存量的自动清除缓存
 * </pre>
 */
public class GuavaTool implements ICacheTool {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GuavaTool.class);
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance,
	 * including the scopes its constructor loads.
	 */
	private static volatile ICacheTool singletonInstance;
	
	/**
	 * guava缓存工具配置参数前缀
	 */
	private static final String PREFIX = "ESAPI.guavaTool.";
	
	private static final String SEPARATOR = "-";
	
	/**
	 * Expiring scopes by name; checked before SCOPES0, so a name present in both resolves here.
	 */
	private static final Map<String, LoadingCache<String, Object>> SCOPES = new HashMap<String, LoadingCache<String, Object>>();
	
	/**
	 * Scopes with timeout 0, whose entries stay until deleted.
	 */
	private static final Map<String, ConcurrentMap<String, Object>> SCOPES0 = new HashMap<String, ConcurrentMap<String, Object>>();
	
	/**
	 * Private so instances come only from getInstance; construction loads the configured scopes.
	 */
	private GuavaTool () {
		init();
	}
	
	/**
	 * 根据默认实现类获取接口
	 * 
	 * @return 获取缓存服务实现对象
	 */
	public static ICacheTool getInstance() {
		// The outer check skips locking once the instance exists; the inner one, under the lock,
		// stops two threads that both saw null from each building an instance.
		if (singletonInstance == null) {
			synchronized (GuavaTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new GuavaTool();
				}
			}
		}
		return singletonInstance;
	}
	
	public void init() {
		// 初始化缓存 Scope
		initScopes();
	}
	
	/**
	 * 初始化缓存 Scope
	 */
	private void initScopes() {
		// 获取缓存作用域
		List<String> sps = Utils.getConfigListSecurity(CACHE_TOOL_SCOPES);
		// With no configured scopes both maps stay empty, so value and hash calls throw until
		// addScope registers a scope.
		if (sps == null || sps.isEmpty()) {
			return;
		}
		// One buffer serves every property name and is cleared with setLength(0) before each use.
		StringBuffer sb = new StringBuffer();
		LoadingCache<String, Object> cache = null;
		ConcurrentMap<String, Object> map = null;
		int timeout = 0;
		boolean renewFlag = true;
		for (String name : sps) {
			// 清空 StringBuffer
			sb.setLength(0);
			// For scope session this reads the property CACHE_TOOL_SCOPE_PREFIX + session.timeout,
			// in seconds.
			sb.append(CACHE_TOOL_SCOPE_PREFIX).append(name).append(".").append("timeout");
			timeout = SecurityAPI.securityConfiguration().getIntProp(sb.toString());
			// A timeout of 0 yields a non-expiring map and skips the renewFlag lookup.
			if (0 == timeout) {
				map = new ConcurrentHashMap<String, Object>(Constant.MAP_INITIAL_SIZE);
				SCOPES0.put(name, map);
				continue;
			}
			
			// 清空 StringBuffer
			sb.setLength(0);
			sb.append(CACHE_TOOL_SCOPE_PREFIX).append(name).append(".").append("renewFlag");
			// If reading renewFlag throws, it falls back to true, which means access-based expiry.
			try {
				renewFlag = SecurityAPI.securityConfiguration().getBooleanProp(sb.toString());
			} catch (Exception e) {
				renewFlag = true;
			}
			// 实例化缓存作用域
			if (renewFlag) {
				// expireAfterAccess restarts the timeout on each read or write: with timeout 60,
				// an entry read every 30 seconds never expires.
				cache = CacheBuilder.newBuilder().expireAfterAccess(timeout, TimeUnit.SECONDS).build(new CacheLoader<String, Object>() {

					// The loader returns null, but every read in this class uses getIfPresent, so
					// it is never invoked here.
					@Override
					public Object load(String key) {
						return null;
					}
				});
			} else {
				// expireAfterWrite counts only from the last write: an entry written at second 0
				// with timeout 60 is gone after 60 seconds however often it is read.
				cache = CacheBuilder.newBuilder().expireAfterWrite(timeout, TimeUnit.SECONDS).build(new CacheLoader<String, Object>() {

					@Override
					public Object load(String key) {
						return null;
					}
				});
			}
			
			LOGGER.info("scope: {}, 是否读后自动刷新有效期：{}", name, renewFlag);
			
			// A name listed twice is rebuilt, and the new cache replaces the earlier one.
			SCOPES.put(name, cache);
		}
		
	}
	
	@Override
	public void addScope(String scope, int timeout, boolean renewFlag) {
		if (Utils.isEmpty(scope)) {
			return;
		}
		LoadingCache<String, Object> cache = null;
		ConcurrentMap<String, Object> map = null;
		// Same rules as initScopes: 0 gives a non-expiring map, and re-adding an existing name
		// replaces its store and drops its entries.
		if (0 == timeout) {
			map = new ConcurrentHashMap<String, Object>(Constant.MAP_INITIAL_SIZE);
			SCOPES0.put(scope, map);
			return;
		}
		// 实例化缓存作用域
		if (renewFlag) {
			// A negative timeout makes Guava's builder throw IllegalArgumentException.
			cache = CacheBuilder.newBuilder().expireAfterAccess(timeout, TimeUnit.SECONDS).build(new CacheLoader<String, Object>() {

				@Override
				public Object load(String key) {
					return null;
				}
			});
		} else {
			cache = CacheBuilder.newBuilder().expireAfterWrite(timeout, TimeUnit.SECONDS).build(new CacheLoader<String, Object>() {

				@Override
				public Object load(String key) {
					return null;
				}
			});
		}
		
		LOGGER.info("scope: {}, 是否读后自动刷新有效期：{}", scope, renewFlag);
		
		SCOPES.put(scope, cache);
	}

	@Override
	public boolean containsScope(String scope) {
		// The only lookup here that answers an unknown scope with false rather than an exception.
		if (SCOPES.containsKey(scope)) {
			return true;
		}
		if (SCOPES0.containsKey(scope)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 把namespace和key拼接成新key，用于从 scope 缓存中获取值
	 * 
	 * @param first hashcache特有参数namespace
	 * @param second hashcache 使用的 key
	 * @return 拼接后的key
	 */
	private String getKey(String first, String second) {
		// For example, first ns and second k give ns-k.
		StringBuffer sb = new StringBuffer(first);
		sb.append(SEPARATOR).append(second);
		return sb.toString();
	}
	
	@Override
	public void renameHash(String oldScope, String oldKey, String newScope, String newKey) {
		// Reading before deleting keeps the contents when old and new locations are the same,
		// because the copy is stored after the delete.
		Map oldMap = getValue(oldScope, oldKey);
		deleteValue(oldScope, oldKey);
		Map newMap = new HashMap(Constant.MAP_INITIAL_SIZE);
		newMap.putAll(oldMap);
		setValue(newScope, newKey, newMap);
	}
	
	@Override
	public void copyHash(String oldScope, String oldKey, String newScope, String newKey) {
		Map oldMap = getValue(oldScope, oldKey);
		// A fresh map is stored, so later setHashValue calls on one location do not show up in the
		// other.
		Map newMap = new HashMap(Constant.MAP_INITIAL_SIZE);
		newMap.putAll(oldMap);
		setValue(newScope, newKey, newMap);
	}
	
	@Override
	public Map getHash(String scope, String namespace) {
		Map oldMap = getValue(scope, namespace);
		// Returns a copy, so changes the caller makes do not reach the cached map.
		Map newMap = new HashMap(Constant.MAP_INITIAL_SIZE);
		newMap.putAll(oldMap);
		
		return newMap;
	}
	
	@Override
	public void setHash(String scope, String namespace, Map map) {
		// Stores a copy, so later changes to the caller's map are not cached.
		Map newMap = new HashMap(Constant.MAP_INITIAL_SIZE);
		newMap.putAll(map);
		setValue(scope, namespace, newMap);
	}
	
	@Override
	public boolean hasKey(String scope, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			// An expired entry counts as absent, since getIfPresent does not return it.
			return null != cache.getIfPresent(key);
		}
		if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			return map.containsKey(key);
		}
		LOGGER.warn("缓存spcope不存在{}", scope);
		throw new RuntimeException("缓存spcope不存在" + scope);
	}

	@Override
	public boolean hasHashKey(String scope, String namespace, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			// The namespace value is cast to Map; a non-Map stored there with setValue causes a
			// ClassCastException.
			Map<String, Object> map = (Map<String, Object>)cache.getIfPresent(namespace);
			if (map == null) {
				return false;
			}
			return map.containsKey(key);
		}
		
		if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			Map<String, Object> m = (Map<String, Object>)map.get(namespace);
			if (m == null) {
				return false;
			}
			return m.containsKey(key);
		}
		LOGGER.warn("缓存spcope不存在{}", scope);
		throw new RuntimeException("缓存spcope不存在" + scope);
	}
	
	@Override
	public <T> T getValue(String scope, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			// The unchecked cast to T means a type mismatch surfaces as ClassCastException where
			// the caller uses the value; absent or expired keys give null.
			return (T) cache.getIfPresent(key);
		}
		if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			return (T) map.get(key);
		}
		LOGGER.warn("缓存spcope不存在{}", scope);
		throw new RuntimeException("缓存spcope不存在" + scope);
	}

	@Override
	public void setValue(String scope, String key, Object value) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			// Guava caches and ConcurrentHashMap both reject null keys and values with
			// NullPointerException.
			cache.put(key, value);
		} else if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			map.put(key, value);
		} else {
			LOGGER.warn("缓存spcope不存在{}", scope);
			throw new RuntimeException("缓存spcope不存在" + scope);
		}
	}

	@Override
	public void deleteValue(String scope, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			cache.invalidate(key);
		} else if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			map.remove(key);
		} else {
			LOGGER.warn("缓存spcope不存在{}", scope);
			throw new RuntimeException("缓存spcope不存在" + scope);
		}
	}

	@Override
	public <T> T getHashValue(String scope, String namespace, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			// Null comes back both when the namespace is missing and when the key is missing
			// inside it.
			Map<String, Object> map = (Map<String, Object>)cache.getIfPresent(namespace);
			if (map == null) {
				return null;
			}
			return (T)map.get(key);
		}

		if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			Map<String, Object> m = (Map<String, Object>)map.get(namespace);
			if (m == null) {
				return null;
			}
			return (T)m.get(key);
		}
		LOGGER.warn("缓存spcope不存在{}", scope);
		throw new RuntimeException("缓存spcope不存在" + scope);
	}

	/**
	 * 读取、修改、放回内层Map在同一把锁内完成，并发写入同一namespace时不丢失键
	 */
	@Override
	public synchronized void setHashValue(String scope, String namespace, String key, Object value) {
		LOGGER.debug("namespace: {}, key: {}, value: {}", namespace, key, value);
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			Map<String, Object> map = (Map<String, Object>)cache.getIfPresent(namespace);
			// A missing or expired namespace starts as an empty HashMap.
			if (map == null) {
				map = new HashMap<String, Object>(Constant.MAP_INITIAL_SIZE);
			}
			map.put(key, value);
			// Putting the map back resets its write time, so in an expireAfterWrite scope each
			// call restarts the timeout of the whole namespace.
			cache.put(namespace, map);
		} else if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			Map<String, Object> m = (Map<String, Object>)map.get(namespace);
			if (m == null) {
				m = new HashMap<String, Object>(Constant.MAP_INITIAL_SIZE);
			}
			// The inner map is registered before the key is added; since m is the same object, the
			// new key is visible through the outer map either way.
			map.put(namespace, m);
			m.put(key, value);
		} else {
			LOGGER.warn("缓存spcope不存在{}", scope);
			throw new RuntimeException("缓存spcope不存在" + scope);
		}
	}

	@Override
	public synchronized void deleteHashValue(String scope, String namespace, String key) {
		if (SCOPES.containsKey(scope)) {
			LoadingCache<String, Object> cache = SCOPES.get(scope);
			Map<String, Object> map = (Map<String, Object>)cache.getIfPresent(namespace);
			if (map == null) {
				return;
			}
			// The inner map changes in place and is not put back, so in an expireAfterWrite scope
			// a delete does not restart the namespace timeout; an emptied map stays stored.
			map.remove(key);
		} else if (SCOPES0.containsKey(scope)) {
			ConcurrentMap<String, Object> map = SCOPES0.get(scope);
			Map<String, Object> m = (Map<String, Object>)map.get(namespace);
			if (m == null) {
				return;
			}
			m.remove(key);
		} else {
			LOGGER.warn("缓存spcope不存在{}", scope);
			throw new RuntimeException("缓存spcope不存在" + scope);
		}
	}

}
