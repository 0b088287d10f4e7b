/*
 * Tracks per-tick writability and pending count to pick a pressure state, which intervalMultiplier
 * maps to 1, 2 or 4. The thresholds escalate at once, and CRITICAL is checked first. Leaving
 * PRESSURE or CRITICAL to RECOVERY takes recoveryWritableTicks consecutive writable ticks below
 * both thresholds.
 */
package com.calnonix.core;

import com.calnonix.config.RuntimeConfig;

public final class PressureController {
	private PressureState state = PressureState.NORMAL;
	private int unwritableTicks;
	private int writableTicks;

	public PressureState update(boolean writable, int pending, RuntimeConfig.Pressure config) {
		if (writable) {
			unwritableTicks = 0;
			writableTicks++;
		} else {
			unwritableTicks++;
			writableTicks = 0;
		}
		PressureState previous = state;

		if (pending >= config.criticalPendingPerPlayer() || unwritableTicks >= config.criticalUnwritableTicks()) {
			state = PressureState.CRITICAL;
		} else if (pending >= config.softPendingPerPlayer() || unwritableTicks >= config.pressureUnwritableTicks()) {
			state = PressureState.PRESSURE;
		} else if (previous == PressureState.CRITICAL || previous == PressureState.PRESSURE) {
			state = writableTicks >= config.recoveryWritableTicks() ? PressureState.RECOVERY : previous;
		} else if (previous == PressureState.RECOVERY) {
			// The writable streak is not reset on entering RECOVERY: with recoveryWritableTicks
			// 20, RECOVERY begins at streak tick 20 and NORMAL at tick 40.
			state = writableTicks >= config.recoveryWritableTicks() * 2 ? PressureState.NORMAL : PressureState.RECOVERY;
		} else {
			state = PressureState.NORMAL;
		}

		return state;
	}

	public int intervalMultiplier() {
		return switch (state) {
			case NORMAL -> 1;
			case PRESSURE, RECOVERY -> 2;
			case CRITICAL -> 4;
		};
	}

	public PressureState state() {
		return state;
	}
}
