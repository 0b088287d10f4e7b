/*
 * Load levels chosen by PressureController, each mapped to an interval multiplier.
 */
package com.calnonix.core;

public enum PressureState {
	NORMAL,
	PRESSURE,
	CRITICAL,
	RECOVERY
}
