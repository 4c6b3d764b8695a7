/*
 * Tests delivery rules of the singleton event bus. Subscribers to a type get posts in subscription
 * order, and a throwing subscriber does not stop the others. Posts past the per-tick budget are
 * dropped and counted until beginTick, and a post with no subscribers uses no budget. Because the
 * bus is shared by the whole run, the starting budget is captured per test instance and restored
 * after each test. beginTick then gives the next test a full budget. Nothing here unsubscribes, so
 * listeners added in one test keep receiving posts later.
 */
package com.lanrelin.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrelin.events.OptimizationEventBus.EventType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OptimizationEventBusTest {
    private final OptimizationEventBus bus = OptimizationEventBus.getInstance();
    /**
     * JUnit builds a new instance per test method, so this holds the budget as it was just before
     * each test.
     */
    private final int budgetBefore = bus.getEventBudgetPerTick();

    @AfterEach
    void restoreBudget() {
        bus.setEventBudgetPerTick(budgetBefore);
        // Restoring the budget alone would leave this tick's used count in place; beginTick starts
        // the next test from zero.
        bus.beginTick();
    }

    @Test
    void subscribersGetEachPostInOrderEvenWhenOneThrows() {
        List<String> seen = new ArrayList<>();
        List<String> mine = List.of("a", "b");
        // The middle listener throws only for this test's own payloads, so posts from other tests
        // to PACKET_SEND don't make it fail.
        bus.subscribe(EventType.PACKET_SEND, event -> seen.add("first " + event.getRawData()));
        bus.subscribe(EventType.PACKET_SEND, event -> {
            if (mine.contains(event.getRawData())) {
                throw new IllegalStateException("listener fails");
            }
        });
        bus.subscribe(EventType.PACKET_SEND, event -> seen.add("third " + event.getRawData()));
        bus.beginTick();

        bus.post(EventType.PACKET_SEND, "a");
        bus.post(EventType.PACKET_SEND, "b");

        // The exception stays inside post: it neither reaches the test nor skips the third
        // listener, and both posts reach listeners one and three in order.
        assertEquals(List.of("first a", "third a", "first b", "third b"), seen);
    }

    @Test
    void postsPastTheBudgetAreDroppedAndCountedUntilTheNextTick() {
        List<Object> seen = new ArrayList<>();
        bus.subscribe(EventType.ENTITY_AI_START, event -> seen.add(event.getRawData()));
        bus.setEventBudgetPerTick(500);
        bus.beginTick();
        long droppedBefore = bus.getDroppedByBudget();

        // With a budget of 500, posts 0 to 499 are delivered and the last 3 are dropped, raising
        // the drop counter by exactly 3.
        for (int i = 0; i < 503; i++) {
            bus.post(EventType.ENTITY_AI_START, i);
        }
        assertEquals(500, seen.size());
        assertEquals(droppedBefore + 3, bus.getDroppedByBudget());

        // After beginTick the budget is full again, so the next post is delivered.
        bus.beginTick();
        bus.post(EventType.ENTITY_AI_START, "next tick");
        assertEquals("next tick", seen.get(seen.size() - 1));
    }

    @Test
    void aPostWithNoListenersUsesNoBudget() {
        bus.setEventBudgetPerTick(500);
        bus.beginTick();
        long postedBefore = bus.getEventCount();
        // Relies on REDSTONE_UPDATE having no subscriber. These 600 posts exceed the budget of
        // 500, yet the later post still gets through and the event count rises by only one.
        for (int i = 0; i < 600; i++) {
            bus.post(EventType.REDSTONE_UPDATE);
        }
        List<Object> seen = new ArrayList<>();
        bus.subscribe(EventType.ENTITY_AI_START, event -> seen.add(event.getRawData()));
        bus.post(EventType.ENTITY_AI_START, "still in budget");

        assertEquals(List.of("still in budget"), seen);
        assertEquals(postedBefore + 1, bus.getEventCount());
    }

    @Test
    void theBudgetNeverGoesBelow500() {
        // A requested budget of 100 is raised to the floor of 500.
        bus.setEventBudgetPerTick(100);
        assertEquals(500, bus.getEventBudgetPerTick());
    }
}
