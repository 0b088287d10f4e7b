/*
 * Tests the keyed queue: one live entry per key, a capacity counted in keys, overdue polling by
 * deadline, fair polling across chunk buckets, requeue that never overwrites newer state, and
 * removal that polling then skips.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnonix.core.LatestWriteWinsQueue.OfferResult;

import org.junit.jupiter.api.Test;

class LatestWriteWinsQueueTest {
    /**
     * Capacity 2 means at most two distinct keys; replacing a key's value does not count toward
     * it.
     */
    private final LatestWriteWinsQueue<String, String> queue = new LatestWriteWinsQueue<>(2);

    private OfferResult offer(String key, String value, PayloadKind kind, long chunk, long deadline) {
        // Only key, value, kind, chunk and deadline vary; the other offer arguments stay fixed.
        return queue.offer(key, value, kind, chunk, 1, 0, deadline, 0, 10);
    }

    @Test
    void newerStateReplacesWithoutCountingAndTheLimitCountsKeys() {
        assertEquals(OfferResult.ADDED, offer("a", "a1", PayloadKind.ORITECH_TICK, 1, 50));
        assertEquals(OfferResult.ADDED, offer("b", "b1", PayloadKind.ORITECH_TICK, 1, 50));
        // A third distinct key is refused, while a new value for "a" replaces the old one with
        // size still 2, and polling returns the newer value.
        assertEquals(OfferResult.REJECTED_FULL, offer("c", "c1", PayloadKind.ORITECH_TICK, 1, 50));
        assertEquals(OfferResult.REPLACED, offer("a", "a2", PayloadKind.ORITECH_TICK, 1, 50));
        assertEquals(2, queue.size());
        assertEquals("a2", queue.pollFair().value());
    }

    @Test
    void overdueComeByDeadlineThenPriorityAndFairPollingRotatesBuckets() {
        LatestWriteWinsQueue<String, String> wide = new LatestWriteWinsQueue<>(10);
        wide.offer("sparse", "s", PayloadKind.ORITECH_SPARSE, 1, 1, 0, 5, 0, 1);
        wide.offer("tick", "t", PayloadKind.ORITECH_TICK, 1, 1, 0, 5, 0, 1);
        wide.offer("late", "l", PayloadKind.ORITECH_TICK, 2, 1, 0, 9, 0, 1);
        // Nothing is due at tick 4. At tick 5 both entries with deadline 5 come out, the TICK one
        // first though SPARSE was offered first, and "late" stays queued.
        assertNull(wide.pollOverdue(4));
        assertEquals("tick", wide.pollOverdue(5).key());
        assertEquals("sparse", wide.pollOverdue(5).key());
        assertNull(wide.pollOverdue(5));

        wide.offer("a1", "", PayloadKind.ORITECH_TICK, 7, 1, 0, 99, 0, 1);
        wide.offer("a2", "", PayloadKind.ORITECH_TICK, 7, 1, 0, 99, 0, 1);
        wide.offer("b1", "", PayloadKind.ORITECH_TICK, 8, 1, 0, 99, 0, 1);
        // Polling rotates over chunks: "late" from chunk 2, "a1" from 7, "b1" from 8, then back to
        // chunk 7 for "a2".
        assertEquals("late", wide.pollFair().key());
        assertEquals("a1", wide.pollFair().key());
        assertEquals("b1", wide.pollFair().key());
        assertEquals("a2", wide.pollFair().key());
        assertNull(wide.pollFair());
    }

    @Test
    void requeueNeverOverwritesNewerStateAndRemovedEntriesAreSkipped() {
        offer("a", "old", PayloadKind.ORITECH_TICK, 1, 50);
        LatestWriteWinsQueue.Entry<String, String> polled = queue.pollFair();
        offer("a", "new", PayloadKind.ORITECH_TICK, 1, 50);
        // Requeuing the old entry while "new" is queued for the same key is ignored. Once the key
        // is empty again, requeue puts "old" back.
        queue.requeue(polled);
        assertEquals("new", queue.pollFair().value());
        queue.requeue(polled);
        assertEquals("old", queue.pollFair().value());

        offer("x", "", PayloadKind.ORITECH_TICK, 3, 0);
        offer("y", "", PayloadKind.ORITECH_TICK, 4, 0);
        // removeIf returns how many entries it dropped. "y", with deadline 0, is overdue at 10,
        // and the queue is then empty, so the removed "x" is never returned.
        assertEquals(1, queue.removeIf(entry -> entry.chunk() == 3));
        assertEquals("y", queue.pollOverdue(10).key());
        assertNull(queue.pollFair());
    }
}
