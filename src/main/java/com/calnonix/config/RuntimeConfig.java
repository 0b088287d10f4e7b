package com.calnonix.config;

import com.calnonix.core.PayloadKind;
import com.calnonix.core.SyncMode;

import java.lang.reflect.RecordComponent;

/**
 * The settings that the scheduler runs with, as read from the config file. Intervals and deadlines are in ticks;
 * budgets count recipient payloads, or estimated bytes, per tick.
 */
public record RuntimeConfig(SyncMode mode, Timing tick, Timing sparse, Budget budget, Pressure pressure) {
    public static final RuntimeConfig DEFAULTS = new RuntimeConfig(
            SyncMode.ENFORCE,
            new Timing(4, 10),
            new Timing(20, 40),
            new Budget(16384, 4096, 32, 64, 128, 65536, 2048, 4096, 2097152),
            new Pressure(1024, 3072, 5, 40, 20));

    /** Ticks that must pass between two sends of one source. */
    public int minimumInterval(PayloadKind kind) {
        return timing(kind).minimumIntervalTicks();
    }

    /** Ticks from a source's first dirty mark after which its queued payload is overdue. */
    public int deadline(PayloadKind kind) {
        return timing(kind).deadlineTicks();
    }

    private Timing timing(PayloadKind kind) {
        return kind == PayloadKind.ORITECH_SPARSE ? sparse : tick;
    }

    /** Throws IllegalArgumentException for a missing mode or section, or a value that is not positive. */
    RuntimeConfig validate() {
        if (mode == null) throw new IllegalArgumentException("mode is missing");
        for (Record section : new Record[]{tick, sparse, budget, pressure}) {
            if (section == null) throw new IllegalArgumentException("a section is missing");
            for (RecordComponent component : section.getClass().getRecordComponents()) {
                int value;
                try {
                    value = (int) component.getAccessor().invoke(section);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
                if (value <= 0) throw new IllegalArgumentException(component.getName() + " must be positive, was " + value);
            }
        }
        return this;
    }

    public record Timing(int minimumIntervalTicks, int deadlineTicks) {
    }

    public record Budget(
            int maxPendingGlobalSources,
            int maxPendingPerPlayer,
            int maxPayloadsPerBundle,
            int perPlayerPayloadsPerTick,
            int perPlayerBurstPayloads,
            int perPlayerEstimatedBytesPerTick,
            int globalRecipientPayloadsPerTick,
            int globalBurstRecipientPayloads,
            int globalEstimatedBytesPerTick
    ) {
    }

    public record Pressure(
            int softPendingPerPlayer,
            int criticalPendingPerPlayer,
            int pressureUnwritableTicks,
            int criticalUnwritableTicks,
            int recoveryWritableTicks
    ) {
    }
}
