/*
 * Decides per mob whether to skip an AI tick, based on how far the nearest player is. Three static
 * maps keyed by the mob's method_5628 value share state: the cached interval, the tick at which
 * that interval is recomputed, and the tick the mob was last seen. On recomputation the squared
 * distance to the nearest player picks a near, mid or far interval, which is then reused for 8, 12
 * or 20 ticks. A dense collision cell raises the interval to at least 2. Stale entries are pruned
 * from all three maps together.
 */
package com.lanrelin.optimization.world;

import com.lanrelin.config.AleskoniuConfig;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

public final class ServerAiThrottle {
    private static final Int2IntOpenHashMap CACHED_INTERVAL_BY_MOB = new Int2IntOpenHashMap();
    private static final Int2LongOpenHashMap NEXT_REEVAL_TICK_BY_MOB = new Int2LongOpenHashMap();
    private static final Int2LongOpenHashMap LAST_SEEN_TICK_BY_MOB = new Int2LongOpenHashMap();
    private static final int CACHE_MAX_SIZE = 12288;
    private static final long STALE_MOB_TICKS = 600L;

    static {
        // A mob with no entry gets interval 1 and a recompute tick of 0, so its first call always
        // recomputes for any non-negative game time.
        CACHED_INTERVAL_BY_MOB.defaultReturnValue(1);
        NEXT_REEVAL_TICK_BY_MOB.defaultReturnValue(0L);
        LAST_SEEN_TICK_BY_MOB.defaultReturnValue(0L);
    }

    private ServerAiThrottle() {
    }

    public static boolean shouldSkipAiTick(class_1308 mob, class_3218 level) {
        if (!AleskoniuConfig.AI_DISTANCE_THROTTLING.enabled || mob == null || level == null) {
            return false;
        }

        long gameTime = level.method_75260();
        int mobId = mob.method_5628();
        LAST_SEEN_TICK_BY_MOB.put(mobId, gameTime);

        int interval = CACHED_INTERVAL_BY_MOB.get(mobId);
        long nextEvalTick = NEXT_REEVAL_TICK_BY_MOB.get(mobId);

        if (gameTime >= nextEvalTick) {
            interval = computeInterval(mob, level);
            CACHED_INTERVAL_BY_MOB.put(mobId, interval);

            // Example: with aiFarInterval 8 and aiMidInterval 4, an interval of 8 is kept for 20
            // ticks and an interval of 3 for 8 ticks.
            int farInterval = Math.max(2, AleskoniuConfig.ADVANCED.aiFarInterval);
            int midInterval = Math.max(2, AleskoniuConfig.ADVANCED.aiMidInterval);
            int reevaluateIn;
            if (interval >= farInterval) {
                reevaluateIn = 20;
            } else if (interval >= midInterval) {
                reevaluateIn = 12;
            } else {
                reevaluateIn = 8;
            }
            NEXT_REEVAL_TICK_BY_MOB.put(mobId, gameTime + reevaluateIn);
        }

        // The raise is not written back to the cache, so it lasts only while the cell stays dense.
        if (CollisionBroadphase.getInstance().isDense(mob.method_24515())) {
            interval = Math.max(interval, 2);
        }

        // Pruning runs only on ticks that are multiples of 256, and only above 1024 cached mobs.
        if ((gameTime & 255L) == 0L && CACHED_INTERVAL_BY_MOB.size() > 1024) {
            pruneStaleMobEntries(gameTime);
        }

        // Uses the mob's field_6012 value, not the game time. Example: with interval 4, a value of
        // 10 gives remainder 2 and the tick is skipped, while 12 runs.
        return (mob.field_6012 % Math.max(1, interval)) != 0;
    }

    private static int computeInterval(class_1308 mob, class_3218 level) {
        // The search radius is at least 16, and a mob with no player in range gets the far
        // interval.
        class_1657 nearest = level.method_18460(mob, Math.max(16, AleskoniuConfig.ADVANCED.aiFarDistance));
        if (nearest == null) {
            return Math.max(2, AleskoniuConfig.ADVANCED.aiFarInterval);
        }

        double distanceSq = mob.method_5858(nearest);
        return intervalForDistanceSq(distanceSq);
    }

    private static void pruneStaleMobEntries(long gameTime) {
        long staleBefore = gameTime - STALE_MOB_TICKS;
        var iterator = LAST_SEEN_TICK_BY_MOB.int2LongEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Once the map holds more than CACHE_MAX_SIZE mobs, every visited entry is removed
            // until the size drops back, whether it is stale or not. Each removal also clears the
            // other two maps, keeping the three in step.
            if (entry.getLongValue() < staleBefore || CACHED_INTERVAL_BY_MOB.size() > CACHE_MAX_SIZE) {
                int mobId = entry.getIntKey();
                iterator.remove();
                CACHED_INTERVAL_BY_MOB.remove(mobId);
                NEXT_REEVAL_TICK_BY_MOB.remove(mobId);
            }
        }
    }

    /**
     * Clamping keeps near <= mid <= far and midDist <= farDist, so the checks below can run from
     * far to near. Example: with midDist 16 and farDist 32, a squared distance of 400 is at least
     * 256 but below 1024, which gives mid.
     */
    private static int intervalForDistanceSq(double distanceSq) {
        int near = Math.max(1, AleskoniuConfig.ADVANCED.aiNearInterval);
        int mid = Math.max(near, AleskoniuConfig.ADVANCED.aiMidInterval);
        int far = Math.max(mid, AleskoniuConfig.ADVANCED.aiFarInterval);

        int midDist = Math.max(8, AleskoniuConfig.ADVANCED.aiMidDistance);
        int farDist = Math.max(midDist, AleskoniuConfig.ADVANCED.aiFarDistance);

        if (distanceSq >= (double) farDist * farDist) {
            return far;
        }
        if (distanceSq >= (double) midDist * midDist) {
            return mid;
        }
        return near;
    }

}
