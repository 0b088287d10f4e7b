package com.calnonix.core;

/**
 * Marks the current thread as running an original Oritech call, so the source hook passes it through. Nesting is
 * counted, so an inner run does not end the outer one.
 */
public final class HookBypass {
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	private HookBypass() {
	}

	public static void run(Runnable action) {
		int[] depth = DEPTH.get();
		depth[0]++;
		try {
			action.run();
		} finally {
			depth[0]--;
		}
	}

	public static boolean active() {
		return DEPTH.get()[0] > 0;
	}
}
