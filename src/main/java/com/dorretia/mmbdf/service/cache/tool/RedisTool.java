/*
 * Stores and reads cache values and hashes in Redis through a Spring RedisTemplate, grouping
 * entries into named scopes that set each entry's expiry. getInstance builds the single instance.
 * Its init fetches the template from the Spring context and loads scope settings from
 * configuration, and addScope can register more scopes at runtime. Every Redis key is the scope, a
 * dash, then the key. After each write, and after reads that renew, the shared static SCOPES map
 * decides whether to set a Redis expiry and for how long.
 */
package com.dorretia.mmbdf.service.cache.tool;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.cache.entity.CacheScopEntity;
import com.dorretia.mmbdf.service.cache.tool.api.ICacheTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisTool implements ICacheTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(RedisTool.class);
	private static volatile ICacheTool singletonInstance = null;
	private static final String PREFIX = "ESAPI.redisTool.";

	private static final String LOAD_BEAN_METHOD = PREFIX + "loadBeanMehtod";
	private static final String REDIS_TEMPLATE_BEAN_NAME = PREFIX + "redisTemplateBeanName";

	private static final String SEPARATOR = "-";

	/**
	 * Maps each scope name to its timeout and renew flag. initScopes and addScope fill it, and
	 * expireValue and renewValue read it.
	 */
	private static final Map<String, CacheScopEntity> SCOPES = new HashMap<>();
	private RedisTemplate<Object, Object> redisTemplate;

	private RedisTool() {
		init();
	}

	/**
	 * Double-checked locking: the unlocked null check avoids locking once the instance exists, and
	 * the volatile field keeps other threads from seeing a half-built instance. If init throws,
	 * the field stays null and the next call tries again.
	 */
	public static ICacheTool getInstance() {
		if (singletonInstance == null) {
			synchronized (RedisTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new RedisTool();
				}
			}
		}
		return singletonInstance;
	}

	/**
	 * 按配置（"class" 按类型，否则按 bean 名称）获取 RedisTemplate，并加载 scope 配置
	 */
	public void init() {
		// getBean throws when the bean is absent, so the context must already hold the template
		// when getInstance is first called.
		ConfigurableApplicationContext ac = SecurityAPI.getSpringContext();
		String loadTemplateBeanType = Utils.getConfig(LOAD_BEAN_METHOD);
		if (Constant.LOAD_BEAN_TYPE_CLASS.equals(loadTemplateBeanType)) {
			redisTemplate = ac.getBean(RedisTemplate.class);
		} else {
			final String redisTemplateBeanName = Utils.getConfig(REDIS_TEMPLATE_BEAN_NAME);
			// When lookup is not by class, a missing bean name fails here with a message naming
			// the config key, before getBean is reached.
			if (Utils.isEmpty(redisTemplateBeanName)) {
				throw new RuntimeException("请配置" + REDIS_TEMPLATE_BEAN_NAME);
			}
			redisTemplate = (RedisTemplate) ac.getBean(redisTemplateBeanName);
		}
		initScopes();
	}

	private void initScopes() {
		// For each listed name it reads ESAPI.cacheTool.scope.<name>.timeout and
		// ESAPI.cacheTool.scope.<name>.renewFlag. A failed timeout read is not caught and aborts
		// init. A failed renewFlag read falls back to true. A name listed twice is overwritten by
		// the later put.
		final List<String> sps = Utils.getConfigListSecurity(CACHE_TOOL_SCOPES);
		if (sps != null && !sps.isEmpty()) {
			final StringBuffer sb = new StringBuffer();
			for (String name: sps) {
				// The buffer is reused, so it must be cleared before each key is built.
				sb.setLength(0);
				sb.append(CACHE_TOOL_SCOPE_PREFIX).append(name).append(".").append("timeout");
				final int timeout = SecurityAPI.securityConfiguration().getIntProp(sb.toString());
				sb.setLength(0);
				sb.append(CACHE_TOOL_SCOPE_PREFIX).append(name).append(".").append("renewFlag");
				boolean flag = true;
				try {
					flag = SecurityAPI.securityConfiguration().getBooleanProp(sb.toString());
				} catch (Exception e) {
					flag = true;
				}
				LOGGER.info("scope: {}, 是否读后自动刷新有效期：{}", name, flag);
				SCOPES.put(name, CacheScopEntity.newInstance(name, timeout, flag));
			}
		}
	}

	@Override
	public void addScope(final String scope, final int timeout, final boolean flag) {
		if (!Utils.isEmpty(scope)) {
			// Unlike initScopes, runtime registration refuses to replace an existing scope. An
			// empty or null name is ignored without error.
			if (SCOPES.containsKey(scope)) {
				LOGGER.error("scope: {}重复添加", scope);
				throw new RuntimeException("scope重复添加" + scope);
			}
			LOGGER.info("scope: {}, 是否读后自动刷新有效期：{}", scope, flag);
			SCOPES.put(scope, CacheScopEntity.newInstance(scope, timeout, flag));
		}
	}

	@Override
	public boolean containsScope(final String scope) {
		return SCOPES.containsKey(scope);
	}

	/**
	 * Every operation builds its key here. For example, scope "session" and key "abc" give
	 * "session-abc".
	 */
	private String getKey(final String scope, final String key) {
		final StringBuffer sb = new StringBuffer(scope);
		sb.append(SEPARATOR).append(key);
		return sb.toString();
	}

	@Override
	public void renameHash(final String oldScope, final String oldKey, final String newScope, final String newKey) {
		// Redis RENAME keeps the old key's TTL. expireValue then replaces it with the new scope's
		// timeout, unless that timeout is 0, in which case the carried TTL stays.
		redisTemplate.rename(getKey(oldScope, oldKey), getKey(newScope, newKey));
		expireValue(newScope, newKey);
	}

	@Override
	public void copyHash(final String oldScope, final String oldKey, final String newScope, final String newKey) {
		// The fields are read out and written into the target hash, so they merge with any fields
		// the target already has.
		final Map map = redisTemplate.opsForHash().entries(getKey(oldScope, oldKey));
		redisTemplate.opsForHash().putAll(getKey(newScope, newKey), map);
		expireValue(newScope, newKey);
	}

	@Override
	public Map getHash(final String scope, final String namespace) {
		final Map map = redisTemplate.opsForHash().entries(getKey(scope, namespace));
		renewValue(scope, namespace);
		return map;
	}

	@Override
	public void setHash(final String scope, final String namespace, final Map map) {
		redisTemplate.opsForHash().putAll(getKey(scope, namespace), map);
		expireValue(scope, namespace);
	}

	@Override
	public boolean hasKey(final String scope, final String key) {
		// hasKey, hasHashKey and the delete methods never look at SCOPES, so they work on
		// unregistered scopes and never change expiry.
		return redisTemplate.hasKey(getKey(scope, key));
	}

	@Override
	public boolean hasHashKey(final String scope, final String namespace, final String key) {
		return redisTemplate.opsForHash().hasKey(getKey(scope, namespace), key);
	}

	@Override
	public <T> T getValue(final String scope, final String key) {
		final String k = getKey(scope, key);
		// The cast is unchecked, so a mismatch between the stored type and the caller's T surfaces
		// as a ClassCastException in the caller.
		final T value = (T) redisTemplate.opsForValue().get(k);
		renewValue(scope, key);
		LOGGER.info("key: {}, value: {}", k, value);
		return value;
	}

	@Override
	public void setValue(final String scope, final String key, final Object value) {
		final String k = getKey(scope, key);
		LOGGER.info("key: {}, value: {}", k, value);
		// The value is written before expireValue checks the scope. With an unregistered scope,
		// the entry stays in Redis without an expiry and the call still throws.
		redisTemplate.opsForValue().set(k, value);
		expireValue(scope, key);
	}

	@Override
	public void deleteValue(final String scope, final String key) {
		redisTemplate.delete(getKey(scope, key));
	}

	@Override
	public <T> T getHashValue(final String scope, final String namespace, final String key) {
		final String n = getKey(scope, namespace);
		final T value = (T) redisTemplate.opsForHash().get(n, key);
		LOGGER.info("namespace: {}, key: {}, value: {}", n, key, value);
		renewValue(scope, namespace);
		return value;
	}

	@Override
	public void setHashValue(final String scope, final String namespace, final String key, final Object value) {
		final String n = getKey(scope, namespace);
		LOGGER.info("namespace: {}, key: {}, value: {}", n, key, value);
		redisTemplate.opsForHash().put(n, key, value);
		expireValue(scope, namespace);
	}

	@Override
	public void deleteHashValue(final String scope, final String namespace, final String key) {
		redisTemplate.opsForHash().delete(getKey(scope, namespace), key);
	}

	/**
	 * 写入后按 scope 的超时时间设置有效期（超时为 0 时不过期）
	 */
	private void expireValue(final String scope, final String key) {
		// The timeout is in seconds. For example, 1800 makes the key expire 30 minutes after this
		// write.
		final CacheScopEntity cacheScopEntity = SCOPES.get(scope);
		if (cacheScopEntity == null) {
			throw new RuntimeException("请设置：" + scope + "的缓存时间");
		}
		if (cacheScopEntity.getTimeout() != 0) {
			redisTemplate.expire(getKey(scope, key), cacheScopEntity.getTimeout(), TimeUnit.SECONDS);
		}
	}

	/**
	 * 读取后，若 scope 开启了刷新标志，则重置有效期
	 */
	private void renewValue(final String scope, final String key) {
		// With timeout 1800 and the renew flag on, each read pushes expiry back to 1800 seconds
		// from now. With the flag off, the entry expires 1800 seconds after its last write,
		// whatever reads happen.
		final CacheScopEntity cacheScopEntity = SCOPES.get(scope);
		if (cacheScopEntity == null) {
			throw new RuntimeException("请设置：" + scope + "的缓存时间");
		}
		if (cacheScopEntity.getTimeout() != 0 && cacheScopEntity.isRenewFlag()) {
			redisTemplate.expire(getKey(scope, key), cacheScopEntity.getTimeout(), TimeUnit.SECONDS);
		}
	}
}
