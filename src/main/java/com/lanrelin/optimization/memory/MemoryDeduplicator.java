package com.lanrelin.optimization.memory;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deduplicates equal objects to save memory
 */
public class MemoryDeduplicator {
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.dedup");
    private static final MemoryDeduplicator INSTANCE = new MemoryDeduplicator();
    private static final int DEFAULT_CACHE_SIZE = 65536;
    
    /**
     * Shared by all callers; the map is guarded by locking on itself, so any new access to
     * dedupeCache must do the same.
     */
    private final Int2ObjectOpenHashMap<Object> dedupeCache;
    private volatile int maxCacheSize = DEFAULT_CACHE_SIZE;
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong missCount = new AtomicLong();
    
    private MemoryDeduplicator() {
        this.dedupeCache = new Int2ObjectOpenHashMap<>(1024);
    }
    
    public static MemoryDeduplicator getInstance() {
        return INSTANCE;
    }
    
    /**
     * Attempts to deduplicate an object. If an equivalent object exists in the cache,
     * returns that instance. Otherwise, adds the object to cache if there is room and returns it.
     * 
     * @param obj The object to deduplicate
     * @return Deduplicated instance (or original if not dedupable)
     */
    public <T> T deduplicate(T obj) {
        if (obj == null) {
            return obj;
        }
        
        // Entries are keyed by hashCode alone, so each hash value holds at most one object. While
        // below the limit, an unequal object with the same hash replaces the stored one.
        int hash = obj.hashCode();
        Object cached;
        synchronized (dedupeCache) {
            cached = dedupeCache.get(hash);
        }
        
        // A matching hash is not enough. Equality is confirmed on the object read under the lock,
        // but the check itself runs outside it.
        if (cached != null && cached.equals(obj)) {
            hitCount.incrementAndGet();
            return (T) cached;
        }
        
        synchronized (dedupeCache) {
            // Once full, new objects are returned unchanged and not stored; nothing is evicted
            // here.
            if (dedupeCache.size() < maxCacheSize) {
                dedupeCache.put(hash, obj);
            }
        }
        missCount.incrementAndGet();
        
        return obj;
    }
    
    /**
     * Clears the deduplication cache.
     */
    public void clear() {
        synchronized (dedupeCache) {
            dedupeCache.clear();
        }
        LOGGER.debug("Deduplication cache cleared");
    }
    
    /**
     * Gets cache hit count for performance monitoring.
     */
    public long getHitCount() {
        return hitCount.get();
    }
    
    /**
     * Gets cache miss count for performance monitoring.
     */
    public long getMissCount() {
        return missCount.get();
    }

    /**
     * Sets max entries for deduplication cache.
     */
    public synchronized void setMaxCacheSize(int maxCacheSize) {
        // The limit never drops below 2048, so setMaxCacheSize(100) gives 2048. Entries over the
        // new limit are removed at once.
        this.maxCacheSize = Math.max(2048, maxCacheSize);
        trimToLimit();
    }

    /**
     * Gets current cache size.
     */
    public int getCacheSize() {
        synchronized (dedupeCache) {
            return dedupeCache.size();
        }
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    private void trimToLimit() {
        synchronized (dedupeCache) {
            if (dedupeCache.size() <= maxCacheSize) {
                return;
            }
            int removeCount = dedupeCache.size() - maxCacheSize;
            for (int i = 0; i < removeCount && !dedupeCache.isEmpty(); i++) {
                // Removes whichever key a fresh iterator yields first, so the order follows the
                // map's layout, not insertion or use.
                int key = dedupeCache.keySet().iterator().nextInt();
                dedupeCache.remove(key);
            }
        }
    }

    /**
     * Soft-trims deduplication cache to a target entry count.
     * Returns number of removed entries.
     */
    public int trimToTargetSize(int targetSize) {
        // The target is clamped to [0, maxCacheSize]. With a limit of 65536, a target of 100000
        // trims to 65536.
        targetSize = Math.max(0, Math.min(targetSize, maxCacheSize));
        int removed = 0;
        synchronized (dedupeCache) {
            while (dedupeCache.size() > targetSize && !dedupeCache.isEmpty()) {
                int key = dedupeCache.keySet().iterator().nextInt();
                dedupeCache.remove(key);
                removed++;
            }
        }

        if (removed > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deduplication cache soft-trim removed {} entries (target={})", removed, targetSize);
        }
        return removed;
    }

    /**
     * Soft-trims cache to keepFraction of max size.
     */
    public int softTrimByFraction(float keepFraction) {
        keepFraction = Math.max(0.05f, Math.min(1.0f, keepFraction));
        // With a limit of 65536, 0.5 gives a target of 32768. Anything under 0.05 becomes 0.05,
        // which is 3277 entries.
        int targetSize = Math.round(getMaxCacheSize() * keepFraction);
        return trimToTargetSize(targetSize);
    }
    
    /**
     * Gets hit rate as a fraction between 0 and 1.
     */
    public double getHitRate() {
        long hits = hitCount.get();
        long total = hits + missCount.get();
        // Returns 0 before any lookup rather than dividing by zero.
        return total == 0 ? 0 : (double) hits / total;
    }
    
    /**
     * Logs cache statistics.
     */
    public void logStats() {
        int cacheSize = getCacheSize();
        LOGGER.info("Memory Deduplicator | Hits: {} | Misses: {} | Hit Rate: {}% | Cache Size: {} / {}",
            hitCount,
            missCount,
            String.format("%.2f", getHitRate() * 100),
            cacheSize,
            maxCacheSize);
    }
}
