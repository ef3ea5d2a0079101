/*
 * Implements a Redis lock stored under the key "lock:" plus the lock name, with a random UUID as
 * the owner token. getLock and getLockWithTimeout retry SETNX in a loop until a deadline and
 * return the token, or null if the deadline passes. Callers hand that token back to a release
 * method, which deletes the key only while it still holds the token. releaseLock2 reads the value
 * and then runs a Lua compare-and-delete, while releaseLock uses WATCH/MULTI/EXEC inside one
 * session.
 */
package io.github.velrito.data;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

public class RedisSimpleLock {

    /**
     * Redis runs the script atomically: it deletes KEYS[1] and returns 1 only when its value
     * equals ARGV[1], and otherwise returns 0.
     */
    static final RedisScript<Long> DELETE_IF_VALUE = RedisScript.of(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    final StringRedisTemplate redisTemplate;

    public RedisSimpleLock(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 尝试获取锁
     *
     * @param lockName   锁名称
     * @return 锁标识
     */
    public String getLock(String lockName) {
        long getTimeout = 1000;
        String identifier = UUID.randomUUID().toString();
        // Key and value are serialized once, so every loop pass sends the same bytes.
        byte[] rawKey = redisTemplate.getStringSerializer().serialize("lock:" + lockName);
        byte[] rawVal = redisTemplate.getStringSerializer().serialize(identifier);

        long end = System.currentTimeMillis() + getTimeout;

        // Retries with no pause until one second has passed, and the key set here gets no expiry.
        while (System.currentTimeMillis() < end) {
            RedisCallback<Boolean> redisCallback = (redisConnection) -> {
                return redisConnection.setNX(rawKey, rawVal);
            };
            if (redisTemplate.execute(redisCallback)) {
                return identifier;
            }
        }

        return null;
    }

    /**
     * Works like getLock, but waits up to ten seconds and gives the key a TTL of lockTimeoutSec
     * seconds.
     */
    public String getLockWithTimeout(String lockName, long lockTimeoutSec) {
        // 获取锁等待时间
        long getTimeout = 10 * 1000;
        String identifier = UUID.randomUUID().toString();

        final byte[] rawKey = redisTemplate.getStringSerializer().serialize("lock:" + lockName);
        final byte[] rawVal = redisTemplate.getStringSerializer().serialize(identifier);

        long end = System.currentTimeMillis() + getTimeout;

        while (System.currentTimeMillis() < end) {
            RedisCallback<Boolean> redisCallback = (connection) -> {
                // SETNX and EXPIRE are separate commands, and a TTL of -1 means the key exists
                // with no expiry, so the else branch still fails but lets that key time out.
                if (connection.setNX(rawKey, rawVal)) {
                    connection.expire(rawKey, lockTimeoutSec);
                    return true;
                } else if (connection.ttl(rawKey) == -1) {
                    // 锁没有过期时间时补设过期时间
                    connection.expire(rawKey, lockTimeoutSec);
                    return false;
                }
                return false;
            };
            if (redisTemplate.execute(redisCallback)) {
                return identifier;
            }
        }
        return null;
    }

    /**
     * 释放锁（先get比较标识，再在键未变时delete）
     * @param lockName 锁名称
     * @param identifier 锁标识
     * @return 是否释放成功
     */
    public boolean releaseLock2(String lockName, String identifier) {
        String lockKey = "lock:" + lockName;
        String ret = redisTemplate.opsForValue().get(lockKey);
        // The match ignores case, so the script is passed ret, the stored value, and deletes only
        // what was just read.
        if (StringUtils.equalsIgnoreCase(ret, identifier)) {
            // 仅当键仍是刚读到的值时删除，避免删掉他人刚取得的锁
            Long deleted = redisTemplate.execute(DELETE_IF_VALUE, List.of(lockKey), ret);
            // A result of 0 means the key changed or vanished between the GET and the script.
            return deleted == 1;
        }
        return false;
    }

    public boolean releaseLock(String lockName, String identifier) {
        String lockKey = "lock:" + lockName;
        SessionCallback<List<Object>> sessionCallback = new SessionCallback<List<Object>>() {
            @Override
            public List<Object> execute(RedisOperations operations) throws DataAccessException {
                // If the key changes after WATCH, EXEC discards the delete and returns an empty list.
                operations.watch(lockKey);
                if (identifier.equals(operations.opsForValue().get(lockKey))) {
                    operations.multi();
                    operations.delete(lockKey);
                    return operations.exec();
                }
                operations.unwatch();
                return null;
            }
        };

        // The session keeps WATCH, GET, MULTI and EXEC on one connection.
        List<Object> results = redisTemplate.execute(sessionCallback);
        // Both a null (token mismatch) and an empty list (aborted EXEC) give false, while a
        // committed EXEC gives one result.
        return results != null && !results.isEmpty();
    }

}
