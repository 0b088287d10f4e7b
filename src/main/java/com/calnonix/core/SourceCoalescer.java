/*
 * Coalesces repeated dirty marks per key into one scheduled delivery, tracking at most maxSources
 * keys and spacing sends by a minimum interval. mark always stores the latest value and bumps the
 * generation, but only the first mark while not pending schedules the key on the TimingWheel,
 * tagged with a fresh token. drainDue skips wheel nodes whose key was removed, is not pending or
 * carries an older token, and hands the rest to the consumer. Keys stay tracked after delivery
 * until remove or clear.
 */
package com.calnonix.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class SourceCoalescer<K, V> {
	public enum MarkResult { SCHEDULED, COALESCED, REJECTED_FULL }
	public record Due<K, V>(K key, V value, long firstDirtyTick, long lastDirtyTick, long generation) { }

	private static final class State<V> {
		private V value;
		private long firstDirtyTick;
		private long lastDirtyTick;
		private long nextEligibleTick;
		private long lastSentTick;
		private long generation;
		private long scheduleToken;
		private boolean pending;
	}

	private final Map<K, State<V>> states = new HashMap<>();
	private final TimingWheel<K> wheel;
	private int maxSources;
	private long scheduleToken;

	public SourceCoalescer(int maxSources, int wheelSlots) {
		this.maxSources = positive(maxSources, "maxSources");
		this.wheel = new TimingWheel<>(wheelSlots);
	}

	public void setMaxSources(int maxSources) {
		this.maxSources = positive(maxSources, "maxSources");
	}

	public MarkResult mark(K key, V value, long now, int minimumInterval) {
		State<V> state = states.get(key);
		if (state == null) {
			if (states.size() >= maxSources) return MarkResult.REJECTED_FULL;
			state = new State<>();
			state.firstDirtyTick = now;
			// Sentinel for a key that has never been sent, recognised by the MIN_VALUE / 8 test
			// below.
			state.lastSentTick = Long.MIN_VALUE / 4;
			states.put(key, state);
		}
		state.value = value;
		state.lastDirtyTick = now;
		state.generation++;

		if (state.pending) return MarkResult.COALESCED;

		state.pending = true;
		state.firstDirtyTick = now;
		// Example: last sent at 100, interval 5, marked at 102 gives eligibility at 105; marked at
		// 110 gives 111, because due is never before the next tick. A key never sent becomes
		// eligible at now + 1.
		long earliest = state.lastSentTick <= Long.MIN_VALUE / 8
				? now
				: safeAdd(state.lastSentTick, Math.max(1, minimumInterval));
		state.nextEligibleTick = Math.max(now + 1L, earliest);
		state.scheduleToken = ++scheduleToken;
		wheel.schedule(key, state.nextEligibleTick, state.scheduleToken);
		return MarkResult.SCHEDULED;
	}

	public int drainDue(long now, int maxNodes, Consumer<Due<K, V>> consumer) {
		List<TimingWheel.Node<K>> nodes = wheel.takeDue(now, maxNodes);
		int delivered = 0;
		for (TimingWheel.Node<K> node : nodes) {
			State<V> state = states.get(node.key());
			// Token matching makes any older wheel nodes for the same key harmless.
			if (state == null || !state.pending || state.scheduleToken != node.token()) continue;
			// If the stored eligibility tick is still ahead, the key is scheduled again instead of
			// delivered early.
			if (state.nextEligibleTick > now) {
				wheel.schedule(node.key(), state.nextEligibleTick, state.scheduleToken);
				continue;
			}
			state.pending = false;
			state.lastSentTick = now;
			consumer.accept(new Due<>(node.key(), state.value, state.firstDirtyTick,
					state.lastDirtyTick, state.generation));
			delivered++;
		}
		return delivered;
	}

	public void remove(K key) {
		states.remove(key);
	}

	public void clear() {
		states.clear();
		wheel.clear();
	}

	public int size() {
		return states.size();
	}

	public boolean canAcceptAll(Collection<? extends K> keys) {
		HashSet<K> missing = new HashSet<>();
		for (K key : keys) {
			if (!states.containsKey(key)) missing.add(key);
		}
		// Repeated untracked keys count once, matching what marking them all would add.
		return states.size() + missing.size() <= maxSources;
	}

	public int pending() {
		int count = 0;
		for (State<V> state : states.values()) {
			if (state.pending) count++;
		}
		return count;
	}

	public long generation(K key) {
		State<V> state = states.get(key);
		// -1 marks an untracked key, because a tracked key's generation is at least 1 after its
		// first mark.
		return state == null ? -1L : state.generation;
	}

	private static int positive(int value, String name) {
		if (value <= 0) throw new IllegalArgumentException(name + " must be positive");
		return value;
	}

	private static long safeAdd(long left, long right) {
		// Saturates at Long.MAX_VALUE instead of wrapping to a negative tick.
		if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
		return left + right;
	}
}
