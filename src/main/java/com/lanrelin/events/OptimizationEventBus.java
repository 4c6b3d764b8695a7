package com.lanrelin.events;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event system for optimization hooks.
 * Lets listeners subscribe to world tick, block updates, entity AI, and other game events.
 */
public class OptimizationEventBus {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.events");
    private static final OptimizationEventBus INSTANCE = new OptimizationEventBus();
    private final Map<EventType, List<Consumer<OptimizationEvent>>> listeners;
    
    // Event types
    public enum EventType {
        // World lifecycle
        WORLD_TICK_START,
        WORLD_TICK_END,
        CHUNK_LOAD,
        CHUNK_UNLOAD,
        
        // Block updates
        BLOCK_UPDATE_START,
        BLOCK_UPDATE_END,
        
        // Entity AI
        ENTITY_AI_START,
        ENTITY_AI_END,
        
        // Redstone
        REDSTONE_UPDATE,
        
        // Networking
        PACKET_SEND,
        
        // Rendering
        RENDER_FRAME_PREPARE,
        RENDER_FRAME_END
    }
    
    // Statistics
    private long eventCount = 0;
    private long droppedByBudget = 0;
    private int eventsThisTick = 0;
    /**
     * This caps the events delivered between beginTick calls. setEventBudgetPerTick never lets it
     * fall below 500.
     */
    private volatile int eventBudgetPerTick = 8000;
    
    private OptimizationEventBus() {
        this.listeners = new Object2ObjectOpenHashMap<>();
    }
    
    /**
     * Gets the singleton instance
     */
    public static OptimizationEventBus getInstance() {
        return INSTANCE;
    }
    
    /**
     * Subscribes to an event type
     */
    public void subscribe(EventType eventType, Consumer<OptimizationEvent> listener) {
        // Listeners are appended in order, and duplicates are kept, so a listener subscribed twice
        // runs twice per post.
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
        LOGGER.debug("Listener registered for event: {}", eventType);
    }
    
    /**
     * Posts an event
     */
    public void post(EventType eventType, Object data) {
        List<Consumer<OptimizationEvent>> eventListeners = listeners.get(eventType);
        // An event with no listeners returns here, before the budget check. It uses no budget and
        // is counted neither as posted nor as dropped.
        if (eventListeners == null || eventListeners.isEmpty()) {
            return;
        }

        // Budget guard: drop events once this tick's budget is spent.
        if (eventsThisTick >= eventBudgetPerTick) {
            droppedByBudget++;
            return;
        }

        // The budget counts posts, not listener calls. One post delivered to five listeners uses
        // one unit.
        eventsThisTick++;
        eventCount++;

        OptimizationEvent event = new OptimizationEvent(eventType, data);

        for (Consumer<OptimizationEvent> listener : eventListeners) {
            // A listener that throws an Exception is logged and skipped, and later listeners still
            // get the event. An Error is not caught.
            try {
                listener.accept(event);
            } catch (Exception e) {
                LOGGER.error("Error in event listener for {}", eventType, e);
            }
        }
    }
    
    /**
     * Posts an event without data
     */
    public void post(EventType eventType) {
        post(eventType, null);
    }

    /**
     * Gets the number of events posted
     */
    public long getEventCount() {
        return eventCount;
    }

    /**
     * This resets only the per-tick count, while eventCount and droppedByBudget stay cumulative.
     * Without calls to this, every post is dropped once the budget has been reached.
     */
    public void beginTick() {
        eventsThisTick = 0;
    }

    public void setEventBudgetPerTick(int value) {
        // Values below 500 are raised to 500, so setting 100 gives a budget of 500.
        this.eventBudgetPerTick = Math.max(500, value);
    }

    public int getEventBudgetPerTick() {
        return eventBudgetPerTick;
    }

    public long getDroppedByBudget() {
        return droppedByBudget;
    }
    
    /**
     * Gets the number of listeners for an event type
     */
    public int getListenerCount(EventType eventType) {
        List<Consumer<OptimizationEvent>> list = listeners.get(eventType);
        return list != null ? list.size() : 0;
    }
    
    /**
     * Checks if there are any listeners for an event type
     */
    public boolean hasListeners(EventType eventType) {
        List<Consumer<OptimizationEvent>> list = listeners.get(eventType);
        return list != null && !list.isEmpty();
    }
    
    /**
     * Logs event statistics
     */
    public void logStats() {
        LOGGER.info("Optimization Event Bus | Events Posted: {} | Budget Drops: {} | Listener Types: {} | Budget/Tick: {}",
              eventCount, droppedByBudget, listeners.size(), eventBudgetPerTick);
    }
    
    /**
     * Optimization event data
     */
    public static class OptimizationEvent {
        private final EventType eventType;
        private final Object data;
        
        OptimizationEvent(EventType eventType, Object data) {
            this.eventType = eventType;
            this.data = data;
        }
        
        public EventType getEventType() {
            return eventType;
        }
        
        @SuppressWarnings("unchecked")
        public <T> T getData() {
            return (T) data;
        }
        
        public Object getRawData() {
            return data;
        }
    }
}
