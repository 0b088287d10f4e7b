package com.calnonix.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic coarse scheduler with bounded work per tick. Entries in the current slot that are not yet
 * due are kept for a later round, and due entries beyond the per-tick limit move to the next tick.
 */
public final class TimingWheel<K> {
	public record Node<K>(K key, long dueTick, long token) { }

	private final ArrayDeque<Node<K>>[] slots;
	private final int mask;

	public TimingWheel(int slotCount) {
		// A power of two lets the mask replace modulo. Example: 64 slots, tick 130 maps to slot 2.
		if (slotCount < 2 || Integer.bitCount(slotCount) != 1) {
			throw new IllegalArgumentException("slotCount must be a power of two");
		}
		@SuppressWarnings("unchecked")
		ArrayDeque<Node<K>>[] created = new ArrayDeque[slotCount];
		this.slots = created;
		for (int i = 0; i < slotCount; i++) slots[i] = new ArrayDeque<>();
		this.mask = slotCount - 1;
	}

	public void schedule(K key, long dueTick, long token) {
		// Ticks a full revolution or more ahead share a slot with nearer ones and wait there for
		// their round.
		slots[(int) dueTick & mask].addLast(new Node<>(key, dueTick, token));
	}

	public List<Node<K>> takeDue(long now, int maxNodes) {
		// A non-positive limit takes nothing and leaves every node in place.
		if (maxNodes <= 0) return List.of();
		ArrayDeque<Node<K>> slot = slots[(int) now & mask];
		// Only nodes present at the start are examined, so those re-added to this slot wait for
		// its next visit.
		int candidates = slot.size();
		List<Node<K>> result = new ArrayList<>(Math.min(candidates, maxNodes));
		for (int i = 0; i < candidates; i++) {
			Node<K> node = slot.pollFirst();
			if (node == null) break;
			if (node.dueTick() <= now && result.size() < maxNodes) {
				result.add(node);
			} else if (node.dueTick() <= now) {
				// Due nodes beyond the limit slip one tick but keep their token, so they stay
				// valid.
				slots[(int) (now + 1L) & mask].addLast(new Node<>(node.key(), now + 1L, node.token()));
			} else {
				slots[(int) node.dueTick() & mask].addLast(node);
			}
		}
		return result;
	}

	public void clear() {
		for (ArrayDeque<Node<K>> slot : slots) slot.clear();
	}
}
