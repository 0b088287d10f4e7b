/*
 * Collects sync statistics. These are per-PayloadKind counters for requests, encoded bytes,
 * coalesced, sent and deferred payloads; rolling top lists of dimensions, chunks and channels;
 * three global event counters; and a ring of the latest 1200 scheduler timing samples. The
 * recording methods are called as events happen. counters(), timing() and the top counters are
 * read for reports, and reset() zeroes all of it.
 */
package com.calnonix.metrics;

import com.calnonix.core.PayloadKind;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public final class SyncMetrics {
    private static final int TIMING_SAMPLES = 1200;

    /**
     * The constructor fills this map with one Counters per PayloadKind, so counters.get(kind)
     * never returns null for a kind.
     */
    private final EnumMap<PayloadKind, Counters> counters = new EnumMap<>(PayloadKind.class);
    private final RollingTopCounter dimensions = new RollingTopCounter();
    private final RollingTopCounter chunks = new RollingTopCounter();
    private final RollingTopCounter channels = new RollingTopCounter();

    private final long[] schedulerNanos = new long[TIMING_SAMPLES];
    /**
     * timingIndex is the next slot to overwrite. timingSize grows to 1200 and then stays there, so
     * before the ring wraps, the first timingSize slots hold exactly the recorded samples.
     */
    private int timingIndex;
    private int timingSize;

    private final LongAdder invalidated = new LongAdder();
    private final LongAdder failOpen = new LongAdder();
    private final LongAdder queueFull = new LongAdder();

    public SyncMetrics() {
        for (PayloadKind kind : PayloadKind.values()) {
            counters.put(kind, new Counters());
        }
    }

    public void requested(PayloadKind kind, String dimension, long chunkPosition) {
        counters.get(kind).requested.increment();
        // The channel is counted for every request. Dimension and chunk are counted only when a
        // dimension is given, and the chunk key is the dimension followed by " @ x,z".
        channels.add(kind.channel(), 1);
        if (dimension != null) {
            dimensions.add(dimension, 1);
            chunks.add(dimension + " @ " + chunkX(chunkPosition) + "," + chunkZ(chunkPosition), 1);
        }
    }

    public void encoded(PayloadKind kind, long bytes) {
        // Adds the byte size rather than one, so the encoded figure is a byte total.
        counters.get(kind).encoded.add(bytes);
    }

    public void coalesced(PayloadKind kind) {
        counters.get(kind).coalesced.increment();
    }

    public void sent(PayloadKind kind) {
        counters.get(kind).sent.increment();
    }

    public void deferred(PayloadKind kind) {
        counters.get(kind).deferred.increment();
    }

    public void invalidated() {
        invalidated.increment();
    }

    public void failOpen() {
        failOpen.increment();
    }

    public void queueFull() {
        queueFull.increment();
    }

    public synchronized void timing(long nanos) {
        // Negative durations are stored as zero.
        schedulerNanos[timingIndex] = Math.max(0, nanos);
        timingIndex = (timingIndex + 1) % schedulerNanos.length;
        timingSize = Math.min(schedulerNanos.length, timingSize + 1);
    }

    public Map<PayloadKind, CounterSnapshot> counters() {
        EnumMap<PayloadKind, CounterSnapshot> snapshot = new EnumMap<>(PayloadKind.class);
        counters.forEach((kind, counter) -> snapshot.put(kind, counter.snapshot()));
        return snapshot;
    }

    public TimingSnapshot timing() {
        long[] values;
        synchronized (this) {
            // Only the copy is made under the lock. The sort runs outside it, so timing() does not
            // block recording for the length of the sort.
            values = Arrays.copyOf(schedulerNanos, timingSize);
        }
        if (values.length == 0) {
            return new TimingSnapshot(0, 0, 0);
        }
        Arrays.sort(values);
        return new TimingSnapshot(percentile(values, 0.50), percentile(values, 0.95), values[values.length - 1]);
    }

    public RollingTopCounter dimensions() {
        return dimensions;
    }

    public RollingTopCounter chunks() {
        return chunks;
    }

    public RollingTopCounter channels() {
        return channels;
    }

    public long invalidatedCount() {
        return invalidated.sum();
    }

    public long failOpenCount() {
        return failOpen.sum();
    }

    public long queueFullCount() {
        return queueFull.sum();
    }

    public synchronized void reset() {
        counters.values().forEach(Counters::reset);
        dimensions.clear();
        chunks.clear();
        channels.clear();
        invalidated.reset();
        failOpen.reset();
        queueFull.reset();
        Arrays.fill(schedulerNanos, 0L);
        timingIndex = 0;
        timingSize = 0;
    }

    private static long percentile(long[] sorted, double percentile) {
        // Nearest-rank percentile. With 1200 samples, p95 takes index ceil(1140) - 1 = 1139. With
        // one sample, both p50 and p95 take index 0.
        int index = (int) Math.ceil(percentile * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(index, sorted.length - 1))];
    }

    private static int chunkX(long position) {
        // Unpacks the packed chunk long: X is the low 32 bits and Z the high 32 bits, matching
        // ChunkPos.toLong.
        return (int) position;
    }

    private static int chunkZ(long position) {
        return (int) (position >> 32);
    }

    private static final class Counters {
        private final LongAdder requested = new LongAdder();
        private final LongAdder encoded = new LongAdder();
        private final LongAdder coalesced = new LongAdder();
        private final LongAdder sent = new LongAdder();
        private final LongAdder deferred = new LongAdder();

        private CounterSnapshot snapshot() {
            return new CounterSnapshot(
                    requested.sum(),
                    encoded.sum(),
                    coalesced.sum(),
                    sent.sum(),
                    deferred.sum()
            );
        }

        private void reset() {
            requested.reset();
            encoded.reset();
            coalesced.reset();
            sent.reset();
            deferred.reset();
        }
    }

    public record CounterSnapshot(long requested, long encoded, long coalesced, long sent, long deferred) {
    }

    public record TimingSnapshot(long p50Nanos, long p95Nanos, long maxNanos) {
    }
}
