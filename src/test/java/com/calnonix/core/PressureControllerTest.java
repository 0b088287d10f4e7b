/*
 * Drives one PressureController tick by tick under a fixed configuration and asserts the state
 * that each run of identical ticks reaches.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnonix.config.RuntimeConfig;

import org.junit.jupiter.api.Test;

class PressureControllerTest {
    private static final RuntimeConfig.Pressure CONFIG = new RuntimeConfig.Pressure(10, 20, 2, 4, 3);
    private final PressureController controller = new PressureController();

    /**
     * Applies the same input count times and returns the state after the last call. The controller
     * is shared, so the streaks build up across successive calls within a test.
     */
    private PressureState ticks(int count, boolean writable, int pending) {
        for (int i = 1; i < count; i++) controller.update(writable, pending, CONFIG);
        return controller.update(writable, pending, CONFIG);
    }

    @Test
    void unwritableTicksRaisePressureAndAWritableStreakRecoversInTwoSteps() {
        // Running totals: after 1, 2 and 4 unwritable ticks the state is NORMAL, PRESSURE and
        // CRITICAL. After 2, 3, 5 and 6 writable ticks it is CRITICAL, RECOVERY, RECOVERY and
        // NORMAL, so it steps down through RECOVERY.
        assertEquals(PressureState.NORMAL, ticks(1, false, 0));
        assertEquals(PressureState.PRESSURE, ticks(1, false, 0));
        assertEquals(PressureState.CRITICAL, ticks(2, false, 0));
        assertEquals(4, controller.intervalMultiplier());
        assertEquals(PressureState.CRITICAL, ticks(2, true, 0));
        assertEquals(PressureState.RECOVERY, ticks(1, true, 0));
        assertEquals(PressureState.RECOVERY, ticks(2, true, 0));
        assertEquals(PressureState.NORMAL, ticks(1, true, 0));
    }

    @Test
    void queueSizeAloneRaisesPressure() {
        assertEquals(PressureState.PRESSURE, ticks(1, true, 10));
        assertEquals(PressureState.CRITICAL, ticks(1, true, 20));
    }
}
