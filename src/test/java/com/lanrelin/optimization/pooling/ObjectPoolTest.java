/*
 * Tests ObjectPool reuse rules. acquire hands back the most recently released object before
 * creating a new one, and release stops adding once the pool holds its maximum. releaseBatch moves
 * objects out of the given deque only until that maximum. The size checks show the constructor's
 * second and third arguments are the initial count and the maximum.
 */
package com.lanrelin.optimization.pooling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectPoolTest {
    @Test
    void acquireHandsBackTheMostRecentlyReleasedOrCreatesOne() {
        // An initial count of 0 means both acquires create new objects.
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new, 0, 4, "builders");
        StringBuilder first = pool.acquire();
        StringBuilder second = pool.acquire();
        assertNotSame(first, second);
        assertEquals(2, pool.getTotalCreated());

        pool.release(first);
        pool.release(second);
        // Released objects come back last in, first out, and no new object is created.
        assertSame(second, pool.acquire());
        assertSame(first, pool.acquire());
        assertEquals(2, pool.getTotalCreated());
    }

    @Test
    void releasePastTheMaximumDropsAndBatchStopsAtIt() {
        ObjectPool<Object> pool = new ObjectPool<>(Object::new, 2, 3, "objects");
        // Pre-filled with 2 under a maximum of 3, the first release fills the pool and the second
        // object is dropped.
        pool.release(new Object());
        pool.release(new Object());
        assertEquals(3, pool.getPoolSize());

        ObjectPool<Object> batchPool = new ObjectPool<>(Object::new, 1, 3, "batch");
        ArrayDeque<Object> returned = new ArrayDeque<>(List.of(new Object(), new Object(), new Object()));
        // With one pre-filled and room for two more, two objects are taken from the deque and one
        // is left in it, so releaseBatch removes what it takes.
        batchPool.releaseBatch(returned);
        assertEquals(3, batchPool.getPoolSize());
        assertEquals(1, returned.size());
    }
}
