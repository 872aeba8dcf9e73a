/*
 * Exercises the cache tool handed out by SecurityAPI. The default Guava implementation is checked
 * for values, hashes, unknown scopes, concurrent hash writes and both expiry modes. The Redis
 * implementation is checked after a Spring context with a Lettuce connection is installed and the
 * ESAPI cacheTool setting is overridden. valuesAndHashes runs the same round trip against either
 * tool. The Redis test changes global state, so restore clears the overrides and the Spring
 * context after all tests and closes the Redis context.
 */
package com.dorretia.mmbdf.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.cache.tool.GuavaTool;
import com.dorretia.mmbdf.service.cache.tool.RedisTool;
import com.dorretia.mmbdf.service.cache.tool.api.ICacheTool;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

class CacheToolTest {

    /**
     * Static so the AfterAll method can close it; it stays null if the Redis test never ran.
     */
    private static AnnotationConfigApplicationContext redisContext;

    @AfterAll
    static void restore() {
        EsapiOverride.clear();
        SecurityAPI.setSpringContext(null);
        if (redisContext != null) {
            redisContext.close();
        }
    }

    @Test
    void guavaKeepsValuesAndHashesPerScope() {
        ICacheTool cache = SecurityAPI.cacheTool();
        assertTrue(cache instanceof GuavaTool);
        valuesAndHashes(cache, "guava");
        // The scope was never added with addScope, so both reads and writes on it throw.
        assertThrows(RuntimeException.class, () -> cache.getValue("no-such-scope", "k"));
        assertThrows(RuntimeException.class, () -> cache.setHashValue("no-such-scope", "n", "k", 1));
    }

    @Test
    void guavaKeepsEveryKeyOfConcurrentHashWrites() throws Exception {
        ICacheTool cache = SecurityAPI.cacheTool();
        // One scope with timeout 60 and one with 0, so concurrent writes are checked under both
        // settings.
        cache.addScope("guava-race", 60, false);
        cache.addScope("guava-race0", 0, false);
        int threads = 8;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            for (String scope : new String[] { "guava-race", "guava-race0" }) {
                for (int round = 0; round < 100; round++) {
                    String namespace = "n" + round;
                    // A fresh barrier each round releases all eight writers together, so they race
                    // on the same namespace.
                    CyclicBarrier barrier = new CyclicBarrier(threads);
                    List<Future<Object>> writes = new ArrayList<>();
                    for (int i = 0; i < threads; i++) {
                        String key = "k" + i;
                        writes.add(pool.submit(() -> {
                            barrier.await();
                            cache.setHashValue(scope, namespace, key, key);
                            return null;
                        }));
                    }
                    for (Future<Object> write : writes) {
                        // get waits for each writer and rethrows any failure it hit, so the size
                        // is read only after every write finished.
                        write.get();
                    }
                    // Each thread writes its own key, k0 to k7, so a size of exactly 8 means no
                    // write overwrote the hash another thread had just written.
                    assertEquals(threads, cache.getHash(scope, namespace).size(), scope + " " + namespace);
                }
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void guavaEntriesExpireAfterWriteOrAfterTheLastRead() throws Exception {
        ICacheTool cache = SecurityAPI.cacheTool();
        // Both scopes time out after 1 second; the true flag makes the second one expire after the
        // last access instead of after the write.
        cache.addScope("guava-write", 1, false);
        cache.addScope("guava-access", 1, true);
        cache.setValue("guava-write", "k", "v");
        cache.setValue("guava-access", "k", "v");
        // Three reads 450 ms apart span about 1.35 s. Each read restarts the access timer of
        // guava-access, so it survives. guava-write was written once, is past its 1 s, and is
        // gone.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(450);
            assertEquals("v", cache.getValue("guava-access", "k"));
        }
        assertNull(cache.getValue("guava-write", "k"));
    }

    @Test
    void redisKeepsValuesAndHashesWithTheScopeTimeout() throws Exception {
        // Kept in the static field so restore closes it even when an assertion below fails.
        redisContext = new AnnotationConfigApplicationContext(RedisConfig.class);
        SecurityAPI.setSpringContext(redisContext);
        EsapiOverride.set("ESAPI.cacheTool", RedisTool.class.getName());
        ICacheTool cache = SecurityAPI.cacheTool();
        assertTrue(cache instanceof RedisTool);
        // The raw template reads the TTL and deletes keys directly, bypassing the tool.
        RedisTemplate<Object, Object> template = redisContext.getBean("redisTemplate", RedisTemplate.class);

        valuesAndHashes(cache, "redis");
        cache.setValue("common", "redis-ttl", 1);
        // The Redis key is the scope name, a hyphen and the key. The common scope's timeout must
        // put the TTL between 1700 and 1800 seconds.
        long ttl = template.getExpire("common-redis-ttl");
        assertTrue(ttl > 1700 && ttl <= 1800, "ttl " + ttl);

        SessionUserEntity user = new SessionUserEntity();
        user.setUserId("u1");
        user.setAccountName("alice");
        // A SessionUserEntity goes into a Redis hash and comes back as the same type through the
        // generic return.
        cache.setHashValue("common", "redis-user", "user_entity", user);
        SessionUserEntity back = cache.getHashValue("common", "redis-user", "user_entity");
        assertEquals("alice", back.getAccountName());

        cache.addScope("redis-short", 1, false);
        // Adding an existing scope again with other settings throws.
        assertThrows(RuntimeException.class, () -> cache.addScope("redis-short", 5, true));
        cache.setValue("redis-short", "k", "v");
        // 1.5 s is longer than the scope's 1 s timeout, so Redis has expired the key by the time
        // hasKey runs.
        Thread.sleep(1500);
        assertFalse(cache.hasKey("redis-short", "k"));
        // Removes the two keys this test wrote in the common scope; the helper deletes its own
        // keys itself.
        template.delete(java.util.Arrays.asList("common-redis-ttl", "common-redis-user"));
    }

    private void valuesAndHashes(ICacheTool cache, String prefix) {
        // The prefix keeps the Guava and Redis runs on separate keys.
        String key = prefix + "-value";
        cache.setValue("common", key, 42);
        assertTrue(cache.hasKey("common", key));
        assertEquals(Integer.valueOf(42), cache.getValue("common", key));
        cache.deleteValue("common", key);
        assertFalse(cache.hasKey("common", key));
        assertNull(cache.getValue("common", key));

        String ns = prefix + "-hash";
        cache.setHashValue("common", ns, "a", "1");
        cache.setHashValue("common", ns, "b", "2");
        assertTrue(cache.hasHashKey("common", ns, "a"));
        assertEquals("2", cache.getHashValue("common", ns, "b"));
        cache.deleteHashValue("common", ns, "b");
        assertFalse(cache.hasHashKey("common", ns, "b"));

        // After b was deleted only a remains, so the copy must be exactly {a=1}.
        cache.copyHash("common", ns, "common", ns + "-copy");
        Map<?, ?> copy = cache.getHash("common", ns + "-copy");
        assertEquals(Collections.singletonMap("a", "1"), copy);
        cache.setHash("common", ns, Collections.singletonMap("c", "3"));
        assertEquals("3", cache.getHashValue("common", ns, "c"));
        // deleteValue also drops a whole hash namespace, as the null read of field a below shows.
        cache.deleteValue("common", ns);
        cache.deleteValue("common", ns + "-copy");
        assertNull(cache.getHashValue("common", ns, "a"));
    }

    @Configuration
    static class RedisConfig {
        @Bean
        LettuceConnectionFactory redisConnectionFactory() {
            return new LettuceConnectionFactory("127.0.0.1", 6379);
        }

        @Bean
        RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory factory) {
            RedisTemplate<Object, Object> template = new RedisTemplate<>();
            template.setConnectionFactory(factory);
            return template;
        }
    }
}
