/*
 * Integration tests for RedisSimpleLock against a live Redis on localhost:6379. The tests check
 * the stored key "lock:" + name directly through a shared template. Two tests swap in template
 * subclasses that write a competing value in the middle of a release call.
 */
package io.github.velrito.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedisSimpleLockTest {

    /**
     * These fields are shared by every test and are set once in connect.
     */
    static LettuceConnectionFactory factory;
    static StringRedisTemplate redisTemplate;
    static RedisSimpleLock lock;

    @BeforeAll
    static void connect() {
        factory = new LettuceConnectionFactory("localhost", 6379);
        factory.afterPropertiesSet();
        redisTemplate = new StringRedisTemplate(factory);
        lock = new RedisSimpleLock(redisTemplate);
    }

    /**
     * Deletes the key so that a value left by an earlier run cannot decide the outcome, then
     * returns the name unchanged.
     */
    String fresh(String name) {
        redisTemplate.delete("lock:" + name);
        return name;
    }

    @Test
    void getLockHoldsWithoutExpiryAndASecondTryGetsNull() {
        String name = fresh("test-get");
        String id = lock.getLock(name);
        assertNotNull(id);
        assertEquals(id, redisTemplate.opsForValue().get("lock:" + name));
        // Redis reports -1 for a key with no expiry.
        assertEquals(-1L, redisTemplate.getExpire("lock:" + name));

        long start = System.currentTimeMillis();
        assertNull(lock.getLock(name));
        // The failed attempt must have retried for at least one second before returning null.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    void getLockWithTimeoutSetsExpiryAndExpiresALockThatHasNone() {
        String name = fresh("test-timeout");
        String id = lock.getLockWithTimeout(name, 30);
        assertNotNull(id);
        long ttl = redisTemplate.getExpire("lock:" + name);
        // The remaining TTL must fall in (0, 30] seconds.
        assertTrue(ttl > 0 && ttl <= 30);

        // A plain getLock leaves a key with no expiry. The test expects a 1 s getLockWithTimeout
        // to still succeed within 500 ms to 5 s, which only happens if it expires the old key.
        fresh(name);
        assertNotNull(lock.getLock(name));
        long start = System.currentTimeMillis();
        String next = lock.getLockWithTimeout(name, 1);
        long took = System.currentTimeMillis() - start;
        assertNotNull(next);
        assertTrue(took >= 500 && took < 5000, "took " + took);
    }

    @Test
    void releaseLockDeletesOnlyForTheHolder() {
        String name = fresh("test-release");
        String id = lock.getLock(name);
        assertFalse(lock.releaseLock(name, "not-" + id));
        assertEquals(id, redisTemplate.opsForValue().get("lock:" + name));
        assertTrue(lock.releaseLock(name, id));
        assertFalse(redisTemplate.hasKey("lock:" + name));

        // another client takes the lock between GET and EXEC: EXEC discards the delete
        StringRedisTemplate racing = new StringRedisTemplate(factory) {
            @Override
            public void multi() {
                opsForValue().set("lock:" + name, "another");
                super.multi();
            }
        };
        id = lock.getLock(name);
        assertFalse(new RedisSimpleLock(racing).releaseLock(name, id));
        assertEquals("another", redisTemplate.opsForValue().get("lock:" + name));
    }

    @Test
    void releaseLock2DeletesOnlyForTheHolder() {
        String name = fresh("test-release2");
        String id = lock.getLockWithTimeout(name, 30);
        assertFalse(lock.releaseLock2(name, "not-" + id));
        assertEquals(id, redisTemplate.opsForValue().get("lock:" + name));
        assertTrue(lock.releaseLock2(name, id));
        assertFalse(redisTemplate.hasKey("lock:" + name));

        // the lock expires and another client takes it right after releaseLock2's GET
        StringRedisTemplate racing = new StringRedisTemplate(factory) {
            // The flag makes the rival write happen only once, after the first execute call.
            boolean raced;

            @Override
            public <T> T execute(RedisCallback<T> action, boolean exposeConnection, boolean pipeline) {
                // The real call runs first, so the rival write lands after releaseLock2 has read
                // the holder's id.
                T result = super.execute(action, exposeConnection, pipeline);
                if (!raced) {
                    raced = true;
                    // Writes through the outer template so the write does not re-enter this
                    // override.
                    redisTemplate.opsForValue().set("lock:" + name, "another");
                }
                return result;
            }
        };
        id = lock.getLockWithTimeout(name, 30);
        assertFalse(new RedisSimpleLock(racing).releaseLock2(name, id));
        assertEquals("another", redisTemplate.opsForValue().get("lock:" + name));
    }

}
