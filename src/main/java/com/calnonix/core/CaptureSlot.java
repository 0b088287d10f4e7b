/*
 * Holds one value per thread only while a supplied action runs, rejects nested scopes on the same
 * thread, and clears the value even when the action throws.
 */
package com.calnonix.core;

import java.util.function.Supplier;

public final class CaptureSlot<T> {
	private final ThreadLocal<T> current = new ThreadLocal<>();

	public <R> R with(T value, Supplier<R> action) {
		if (current.get() != null) throw new IllegalStateException("Nested capture scope");
		current.set(value);
		try {
			return action.get();
		} finally {
			current.remove();
		}
	}

	public T get() {
		return current.get();
	}

	public boolean clean() {
		return current.get() == null;
	}
}
