/*
 * Operating modes; parse ignores case and surrounding whitespace.
 */
package com.calnonix.core;

import java.util.Locale;

public enum SyncMode {
	OFF,
	OBSERVE,
	ENFORCE;

	public static SyncMode parse(String value) {
		return SyncMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}
}
