package com.calnonix.core;

import java.util.Set;

/** Allowlist of the Oritech sync types that are managed. */
public final class SafetyPolicy {
	private static final Set<String> ORITECH_MANAGED = Set.of("TICK", "SPARSE_TICK");

	private SafetyPolicy() { }

	/**
	 * Exact, case-sensitive match; a null type throws NullPointerException.
	 */
	public static boolean managedOritechSyncType(String type) {
		return ORITECH_MANAGED.contains(type);
	}
}
