package com.lanrelin.optimization.pooling;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic object pool for reusing objects to reduce GC pressure.
 * @param <T> The type of object to pool
 */
public class ObjectPool<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.pool");

    private final Deque<T> available;
    private final Supplier<T> factory;
    private final int maxSize;
    private final String poolName;

    private int totalCreated = 0;
    private int peakSize = 0;

    /**
     * Create a new object pool.
     *
     * @param factory Function to create new instances
     * @param initialSize Initial pool size
     * @param maxSize Maximum pool size
     * @param poolName Name for logging purposes
     */
    public ObjectPool(Supplier<T> factory, int initialSize, int maxSize, String poolName) {
        this.factory = factory;
        this.maxSize = maxSize;
        this.poolName = poolName;
        this.available = new ArrayDeque<>(initialSize);

        // Pre-allocate initial objects
        for (int i = 0; i < initialSize; i++) {
            available.push(factory.get());
            totalCreated++;
        }

        LOGGER.debug("ObjectPool '{}' created with size={}, max={}", poolName, initialSize, maxSize);
    }

    /**
     * Acquire an object from the pool.
     * Creates new instance if pool is empty.
     *
     * @return An object from the pool
     */
    public T acquire() {
        // push and pollFirst both work on the head, so the most recently released object is handed
        // out first; pollFirst returns null when empty.
        T obj = available.pollFirst();
        if (obj == null) {
            obj = factory.get();
            totalCreated++;
        }

        // Objects created minus those idle is the number in use; e.g. 5 created with 2 idle gives
        // 3.
        peakSize = Math.max(peakSize, totalCreated - available.size());
        return obj;
    }

    /**
     * Release an object back to the pool.
     * Discards if pool is at max capacity.
     *
     * @param obj Object to return to pool
     */
    public void release(T obj) {
        // At capacity the object is simply dropped and the pool keeps no reference to it; below
        // capacity, ArrayDeque rejects null, so releasing null throws.
        if (available.size() < maxSize) {
            available.push(obj);
        }
    }

    /**
     * Batch release multiple objects.
     *
     * @param objects Collection of objects to return
     */
    public void releaseBatch(Deque<T> objects) {
        // Stops once the pool is full; any leftover objects stay in the caller's deque.
        while (!objects.isEmpty() && available.size() < maxSize) {
            available.push(objects.pollFirst());
        }
    }

    /**
     * Get current pool size.
     */
    public int getPoolSize() {
        return available.size();
    }

    /**
     * Get total objects created.
     */
    public int getTotalCreated() {
        return totalCreated;
    }

    /**
     * Get peak number of objects in use at once.
     */
    public int getPeakSize() {
        return peakSize;
    }

    /**
     * Log pool statistics.
     */
    public void logStats() {
        LOGGER.info("ObjectPool '{}' | Total Created: {} | Current Size: {} | Peak Size: {}",
            poolName, totalCreated, available.size(), peakSize);
    }
}
