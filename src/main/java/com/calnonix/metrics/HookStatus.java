/*
 * Counts how often each named hook runs, and reports an apply status and a hit count for four
 * fixed hook names, in a fixed order.
 */
package com.calnonix.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class HookStatus {
    private static final ConcurrentHashMap<String, LongAdder> HITS = new ConcurrentHashMap<>();

    private HookStatus() {
    }

    public static void hit(String hook) {
        HITS.computeIfAbsent(hook, ignored -> new LongAdder()).increment();
    }

    public static Map<String, Snapshot> snapshot() {
        Map<String, Snapshot> snapshot = new LinkedHashMap<>();
        for (String hook : new String[]{"oritech-source", "oritech-capture", "chunk-tracking", "netty-writable"}) {
            String prefix = hook.startsWith("oritech") ? "oritech" : "minecraft";
            // The status comes from a system property: calnonix.hooks.oritech for the two oritech
            // hooks and calnonix.hooks.minecraft for the others, defaulting to unknown. A hook
            // that was never hit reports 0.
            String status = System.getProperty("calnonix.hooks." + prefix, "unknown");
            LongAdder adder = HITS.get(hook);
            snapshot.put(hook, new Snapshot(status, adder == null ? 0 : adder.sum()));
        }
        return snapshot;
    }

    public record Snapshot(String applyStatus, long hits) {
        public String display() {
            // For example, the default status with no hits shows unknown/UNHIT, and the same
            // status with 3 hits shows unknown/HIT(3).
            return applyStatus + (hits > 0 ? "/HIT(" + hits + ")" : "/UNHIT");
        }
    }
}
