package com.lanrelin.optimization.world;

import com.lanrelin.config.AleskoniuConfig;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Throttles fluid tick execution when fluids are sufficiently far from players.
 */
public final class FluidUpdateOptimizer {
    // One cache per level, dropped with it. Per-chunk value: game tick shifted left by one,
    // lowest bit set when a player was nearby
    private static final Map<class_3218, Long2LongOpenHashMap> CHUNK_PLAYER_CACHES = new WeakHashMap<>();
    private static final long NEARBY_MASK = 1L;
    private static final int CACHE_MAX_SIZE = 16384;
    private static final long CACHE_STALE_TICKS = 80L;
    private static final long CACHE_REUSE_TICKS = 3L;

    private FluidUpdateOptimizer() {
    }

    /**
     * Returns true when this fluid tick should be skipped.
     */
    public static boolean shouldSkipFluidTick(class_3218 level, class_2338 pos) {
        if (!AleskoniuConfig.FLUID_UPDATE_OPTIMIZATION.enabled || level == null || pos == null) {
            return false;
        }

        long gameTime = level.method_75260();
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.fluidUpdateInterval);
        // Every interval-th tick always runs, so distant fluids are slowed, not frozen. With
        // interval 4, ticks 0, 4 and 8 run regardless of players.
        if (gameTime % interval == 0L) {
            return false;
        }

        long chunkKey = chunkKey(pos);
        Long2LongOpenHashMap cache = CHUNK_PLAYER_CACHES.computeIfAbsent(level, key -> new Long2LongOpenHashMap());
        long cached = cache.getOrDefault(chunkKey, Long.MIN_VALUE);
        // Long.MIN_VALUE marks a chunk with no entry.
        if (cached != Long.MIN_VALUE) {
            long cachedTick = cached >>> 1;
            // One player search per chunk is reused for up to 3 ticks, so many fluid ticks in a
            // chunk share a single lookup.
            if (gameTime - cachedTick <= CACHE_REUSE_TICKS) {
                return (cached & NEARBY_MASK) == 0L;
            }
        }

        // The search radius is never below 32 blocks.
        int maxDistance = Math.max(32, AleskoniuConfig.ADVANCED.fluidFarDistanceBlocks);
        class_1657 nearest = level.method_18459(
            pos.method_10263() + 0.5,
            pos.method_10264() + 0.5,
            pos.method_10260() + 0.5,
            maxDistance,
            false
        );
        boolean hasNearbyPlayer = nearest != null;

        // Tick 100 with a player nearby stores 201: 201 >>> 1 is 100 and the low bit is 1.
        cache.put(chunkKey, (gameTime << 1) | (hasNearbyPlayer ? NEARBY_MASK : 0L));

        // Pruning runs at most once every 128 ticks, and only above 1024 entries. Its tick is one
        // past a multiple of 128, which the interval check above lets through for any interval
        // above 1.
        if ((gameTime & 127L) == 1L && cache.size() > 1024) {
            pruneStaleEntries(cache, gameTime);
        }

        return !hasNearbyPlayer;
    }

    private static long chunkKey(class_2338 pos) {
        return ((long) (pos.method_10263() >> 4) << 32) ^ ((pos.method_10260() >> 4) & 0xFFFFFFFFL);
    }

    private static void pruneStaleEntries(Long2LongOpenHashMap cache, long gameTime) {
        long staleBefore = gameTime - CACHE_STALE_TICKS;
        var iterator = cache.long2LongEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            long entryTick = entry.getLongValue() >>> 1;
            // Drops entries older than 80 ticks. While the map exceeds 16384, it also drops every
            // entry visited, whatever its age.
            if (entryTick < staleBefore || cache.size() > CACHE_MAX_SIZE) {
                iterator.remove();
            }
        }
    }

}
