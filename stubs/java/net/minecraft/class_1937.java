package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's level (intermediary name class_1937): the entities in it. */
public class class_1937 {
    protected final List<class_1297> entities = new ArrayList<>();
    /** Neighbour updates that ran. */
    public int neighbourUpdates;

    void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    public List<class_1297> getEntities() {
        return entities;
    }

    /** The players among the entities. */
    public List<class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** A neighbour update at a position: the stand-in counts it. */
    public void method_8452(class_2338 pos, class_2248 sourceBlock, class_9904 orientation) {
        neighbourUpdates++;
    }
}
