/*
 * Tests the singleton deduplicator. The first of several equal objects is handed back for the
 * later ones, nothing new is stored once the limit is reached, and trims cut the cache to a
 * target. Each test starts from an empty cache with a limit of 2048. The limit seen at
 * construction is restored afterwards, because the singleton is shared with the rest of the run.
 */
package com.lanrelin.optimization.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MemoryDeduplicatorTest {
    private final MemoryDeduplicator dedup = MemoryDeduplicator.getInstance();
    private final int limitBefore = dedup.getMaxCacheSize();

    @BeforeEach
    void emptyCache() {
        dedup.clear();
        dedup.setMaxCacheSize(2048);
    }

    @AfterEach
    void restoreLimit() {
        dedup.clear();
        dedup.setMaxCacheSize(limitBefore);
    }

    @Test
    void anEqualObjectComesBackAsTheFirstInstance() {
        long hits = dedup.getHitCount();
        long misses = dedup.getMissCount();
        // Two distinct instances with equal contents. assertSame then proves the second call
        // returns the first instance: one miss followed by one hit.
        String first = new String("stone");
        String second = new String("stone");

        assertSame(first, dedup.deduplicate(first));
        assertSame(first, dedup.deduplicate(second));
        assertEquals(hits + 1, dedup.getHitCount());
        assertEquals(misses + 1, dedup.getMissCount());
    }

    @Test
    void pastTheLimitNothingNewIsStored() {
        fill(2048);
        // With all 2048 slots taken, a new value is returned as given. A second, distinct Integer
        // of 100_000 (outside the boxed small-value cache) also comes back as itself, showing the
        // first was never stored.
        Integer late = 100_000;
        assertSame(late, dedup.deduplicate(late));
        assertEquals(2048, dedup.getCacheSize());
        Integer equalLate = Integer.valueOf(100_000);
        assertSame(equalLate, dedup.deduplicate(equalLate));
    }

    @Test
    void trimsReachTheirTargetsAndClearEmpties() {
        fill(2000);
        // trimToTargetSize returns the number removed: 2000 - 1500 = 500.
        assertEquals(500, dedup.trimToTargetSize(1500));
        assertEquals(1500, dedup.getCacheSize());
        // A fraction of 0.5 leaves 1024, half of the 2048 limit rather than half of the 1500
        // present.
        dedup.softTrimByFraction(0.5f);
        assertEquals(1024, dedup.getCacheSize());
        dedup.clear();
        assertEquals(0, dedup.getCacheSize());
    }

    private void fill(int count) {
        for (int i = 0; i < count; i++) {
            dedup.deduplicate(1_000_000 + i);
        }
    }
}
