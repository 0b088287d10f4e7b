/*
 * Exercises SourceCoalescer with a table of two sources. Repeated marks of one key merge into one
 * delivery that carries the latest value and a generation counting the marks. The next delivery is
 * timed from the previous send, and a removed key is forgotten along with its pending delivery.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnonix.core.SourceCoalescer.MarkResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SourceCoalescerTest {
    private final SourceCoalescer<String, String> sources = new SourceCoalescer<>(2, 8);
    private final List<SourceCoalescer.Due<String, String>> due = new ArrayList<>();

    private int drain(long now) {
        return sources.drainDue(now, 10, due::add);
    }

    @Test
    void marksCoalesceUntilDueAndTheIntervalCountsFromTheLastSend() {
        assertEquals(MarkResult.SCHEDULED, sources.mark("a", "v1", 100, 5));
        assertEquals(MarkResult.COALESCED, sources.mark("a", "v2", 100, 5));
        assertEquals(0, drain(100));
        // The first mark at tick 100 is delivered at 101, not at 105, since no send has yet
        // happened for "a".
        assertEquals(1, drain(101));
        assertEquals("v2", due.getFirst().value());
        assertEquals(2, due.getFirst().generation());

        sources.mark("a", "v3", 102, 5);
        assertEquals(0, drain(103) + drain(104));
        // The send at 101 plus interval 5 puts the next delivery at 106, so draining at 103 and
        // 104 yields nothing.
        assertEquals(1, drain(106));
        assertEquals(3, sources.generation("a"));
    }

    @Test
    void aFullTableRejectsNewSourcesAndRemovedSourcesAreNotDelivered() {
        sources.mark("a", "", 0, 1);
        sources.mark("b", "", 0, 1);
        assertEquals(MarkResult.REJECTED_FULL, sources.mark("c", "", 0, 1));
        sources.remove("a");
        assertEquals(-1, sources.generation("a"));
        assertEquals(1, drain(1));
        assertEquals("b", due.getFirst().key());
    }
}
