/*
 * Runs the Redis lock by hand against a local server. It takes a lock, tries the same name again,
 * and prints the busy code if that second try returns null. It then releases with a wrong id and
 * with the real id, takes a lock with a 30 s timeout, and releases it through releaseLock2.
 */
package io.github.velrito.data;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import io.github.velrito.web.error.ErrorCode;
import io.github.velrito.web.error.VelritoCode;

/**
 * 示例：在 localhost:6379 的 Redis 上取锁、释放锁
 */
public class RedisSimpleLockExample {

    public static void main(String[] args) {
        String name = args.length > 0 ? args[0] : "example";
        LettuceConnectionFactory factory = new LettuceConnectionFactory("localhost", 6379);
        // A factory built outside a Spring container has to be initialized by hand before the
        // template can open connections.
        factory.afterPropertiesSet();
        RedisSimpleLock lock = new RedisSimpleLock(new StringRedisTemplate(factory));
        ErrorCode busy = VelritoCode.CONCURRENCY_FAILURE;

        String id = lock.getLock(name);
        System.out.println("getLock: " + id);
        // The first hold is still in place here, so the tests expect this call to give up after
        // about a second and return null.
        String second = lock.getLock(name);
        System.out.println("getLock again: " + second);
        if (second == null) {
            System.out.println("busy: " + busy.getErrcode() + " " + busy.getErrmsg());
        }
        // A mismatched id should leave the key untouched, and the tests expect false.
        System.out.println("releaseLock with a wrong id: " + lock.releaseLock(name, "wrong"));
        System.out.println("releaseLock: " + lock.releaseLock(name, id));
        id = lock.getLockWithTimeout(name, 30);
        System.out.println("getLockWithTimeout 30 s: " + id);
        System.out.println("releaseLock2: " + lock.releaseLock2(name, id));
        // Closes the factory's connections so the program can exit.
        factory.destroy();
    }

}
