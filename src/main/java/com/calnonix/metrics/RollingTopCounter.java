/*
 * Keeps per-key counts over the last 60 seconds in a ring of one-second buckets, indexed by epoch
 * second modulo 60, and ranks keys by their totals. Both add and top call rotate first. rotate
 * clears the bucket of every second skipped since the last recorded one, so counts from a full lap
 * earlier are never summed into a new second.
 */
package com.calnonix.metrics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class RollingTopCounter {
    private static final int WINDOW = 60;

    @SuppressWarnings("unchecked")
    private final ConcurrentHashMap<String, LongAdder>[] buckets = new ConcurrentHashMap[WINDOW];
    private volatile long currentSecond = Instant.now().getEpochSecond();

    public RollingTopCounter() {
        for (int i = 0; i < WINDOW; i++) {
            buckets[i] = new ConcurrentHashMap<>();
        }
    }

    public void add(String key, long amount) {
        if (amount <= 0 || key == null) {
            return;
        }
        long second = Instant.now().getEpochSecond();
        rotate(second);
        buckets[Math.floorMod(second, WINDOW)]
                .computeIfAbsent(key, ignored -> new LongAdder())
                .add(amount);
    }

    public List<TopEntry> top(int windowSeconds, int limit) {
        // The window is clamped to 1..60 and covers the current second plus the (window minus one)
        // seconds before it. A limit of zero or less yields an empty list.
        int window = Math.max(1, Math.min(WINDOW, windowSeconds));
        long now = Instant.now().getEpochSecond();
        rotate(now);

        Map<String, Long> totals = new HashMap<>();
        for (int i = 0; i < window; i++) {
            ConcurrentHashMap<String, LongAdder> bucket = buckets[Math.floorMod(now - i, WINDOW)];
            bucket.forEach((key, value) -> totals.merge(key, value.sum(), Long::sum));
        }

        List<TopEntry> entries = new ArrayList<>(totals.size());
        totals.forEach((key, value) -> entries.add(new TopEntry(key, value)));
        entries.sort(Comparator.comparingLong(TopEntry::count).reversed());
        return entries.subList(0, Math.min(Math.max(0, limit), entries.size()));
    }

    public synchronized void clear() {
        for (ConcurrentHashMap<String, LongAdder> bucket : buckets) {
            bucket.clear();
        }
        currentSecond = Instant.now().getEpochSecond();
    }

    private void rotate(long now) {
        long previous = currentSecond;
        // Unsynchronized fast path: calls within an already rotated second return here. The check
        // is repeated under the lock because another thread may have rotated in the meantime.
        if (now <= previous) {
            return;
        }
        synchronized (this) {
            previous = currentSecond;
            if (now <= previous) {
                return;
            }
            // For example, moving from second 100 to 103 clears the buckets for 101, 102 and 103
            // (slots 41, 42 and 43). A gap of 60 seconds or more clears all of them.
            long slots = Math.min(WINDOW, now - previous);
            for (long i = 1; i <= slots; i++) {
                buckets[Math.floorMod(previous + i, WINDOW)].clear();
            }
            currentSecond = now;
        }
    }

    public record TopEntry(String key, long count) {
    }
}
