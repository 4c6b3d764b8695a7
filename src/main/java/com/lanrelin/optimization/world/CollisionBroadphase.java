/*
 * Counts collision signals per 16-block cell of a position and treats a cell as dense once its
 * count reaches a configured threshold. signalCollision adds one to the cell's count, isDense
 * reads it, and decay lowers every count by one and drops cells that reach zero. Both
 * signalCollision and isDense do nothing while the feature is disabled.
 */
package com.lanrelin.optimization.world;

import com.lanrelin.config.AleskoniuConfig;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.class_2338;

public final class CollisionBroadphase {
    private static final CollisionBroadphase INSTANCE = new CollisionBroadphase();
    private final Long2IntOpenHashMap chunkDensity = new Long2IntOpenHashMap();

    private CollisionBroadphase() {
        // Cells never signalled read as 0, so isDense is false for them.
        this.chunkDensity.defaultReturnValue(0);
    }

    public static CollisionBroadphase getInstance() {
        return INSTANCE;
    }

    public void signalCollision(class_2338 pos) {
        if (!AleskoniuConfig.FAST_COLLISION_BROADPHASE.enabled || pos == null) {
            return;
        }
        // Each coordinate is shifted right by 4 (floor division by 16) and the two are packed into
        // the high and low 32 bits; the mask keeps a negative second value such as -1 from filling
        // the high half.
        long key = ((long) (pos.method_10263() >> 4) << 32) ^ ((pos.method_10260() >> 4) & 0xFFFFFFFFL);
        this.chunkDensity.addTo(key, 1);
    }

    public boolean isDense(class_2338 pos) {
        if (!AleskoniuConfig.FAST_COLLISION_BROADPHASE.enabled || pos == null) {
            return false;
        }
        long key = ((long) (pos.method_10263() >> 4) << 32) ^ ((pos.method_10260() >> 4) & 0xFFFFFFFFL);
        // The threshold never drops below 4, however low the configured value is.
        return this.chunkDensity.get(key) >= Math.max(4, AleskoniuConfig.ADVANCED.collisionDensityThreshold);
    }

    public void decay() {
        if (this.chunkDensity.isEmpty()) {
            return;
        }
        // The fast iterator removes cells in place as their count falls to zero, so a cell
        // signalled three times is gone after three decays.
        ObjectIterator<Long2IntMap.Entry> iterator = this.chunkDensity.long2IntEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            int next = entry.getIntValue() - 1;
            if (next <= 0) {
                iterator.remove();
            } else {
                entry.setValue(next);
            }
        }
    }
}
