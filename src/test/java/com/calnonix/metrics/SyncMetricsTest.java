/*
 * Checks that SyncMetrics feeds its rolling top lists from requests, renders chunk keys as
 * dimension and coordinates, clears everything on reset and summarizes timings by nearest rank
 * over a bounded window.
 */
package com.calnonix.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnonix.core.PayloadKind;

import java.util.List;

import org.junit.jupiter.api.Test;

class SyncMetricsTest {
    @Test
    void requestsFeedTheTopListsWithUnpackedChunkKeys() {
        SyncMetrics metrics = new SyncMetrics();
        // Packs chunk x = -3 into the low 32 bits and z = 7 into the high 32 bits, which the chunk
        // list renders as "-3,7".
        long chunkMinus3And7 = (-3L & 0xFFFFFFFFL) | 7L << 32;
        metrics.requested(PayloadKind.ORITECH_TICK, "minecraft:overworld", chunkMinus3And7);
        metrics.requested(PayloadKind.ORITECH_TICK, "minecraft:overworld", chunkMinus3And7);
        // A request with a null dimension adds no chunk or dimension entry. A limit of 1 on the
        // channel list keeps only the tick channel with its count of 2.
        metrics.requested(PayloadKind.ORITECH_SPARSE, null, 0);
        assertEquals(List.of(new RollingTopCounter.TopEntry("minecraft:overworld @ -3,7", 2)), metrics.chunks().top(60, 5));
        assertEquals(List.of(new RollingTopCounter.TopEntry("oritech:generic/tick", 2)), metrics.channels().top(60, 1));
        assertEquals(1, metrics.dimensions().top(60, 5).size());
        assertEquals(0, metrics.chunks().top(60, -1).size());
        metrics.reset();
        assertEquals(0, metrics.counters().get(PayloadKind.ORITECH_TICK).requested());
        assertEquals(0, metrics.channels().top(60, 5).size());
    }

    @Test
    void timingUsesNearestRankOverTheLastSamples() {
        SyncMetrics metrics = new SyncMetrics();
        assertEquals(new SyncMetrics.TimingSnapshot(0, 0, 0), metrics.timing());
        for (int nanos = 1; nanos <= 20; nanos++) metrics.timing(nanos);
        assertEquals(new SyncMetrics.TimingSnapshot(10, 19, 20), metrics.timing());
        // 1200 negative samples push the earlier values out of the window and read as 0, so every
        // figure drops to 0.
        for (int i = 0; i < 1200; i++) metrics.timing(-5);
        assertEquals(new SyncMetrics.TimingSnapshot(0, 0, 0), metrics.timing());
    }
}
