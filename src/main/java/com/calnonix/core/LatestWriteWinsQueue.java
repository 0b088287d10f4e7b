/*
 * Holds at most maxPending payloads, one per key. Offering a key that is already pending
 * overwrites that entry in place, so it keeps its queue position, enqueue tick and deadline.
 * Entries are reached three ways: latest maps each key to its live entry, per-(kind, chunk) deques
 * visited in rotation serve pollFair, and a heap ordered by deadline, then kind priority, then
 * insertion sequence serves pollOverdue. Only membership in latest decides whether an entry is
 * live; stale references left in deques or the heap are discarded when isCurrent fails. A polled
 * entry is inactive and can be restored with requeue.
 */
package com.calnonix.core;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

/**
 * Bounds pending payloads by unique key instead of by every payload attempted.
 * Within a key newer state replaces older state, and buckets of kind and chunk are served by round robin.
 */
public final class LatestWriteWinsQueue<K, V> {
	public enum OfferResult { ADDED, REPLACED, REJECTED_FULL }

	private final Map<K, Entry<K, V>> latest = new HashMap<>();
	private final Map<Bucket, ArrayDeque<Entry<K, V>>> buckets = new HashMap<>();
	private final ArrayDeque<Bucket> rotation = new ArrayDeque<>();
	private final PriorityQueue<Entry<K, V>> deadlines = new PriorityQueue<>(
			Comparator.<Entry<K, V>>comparingLong(Entry::deadlineTick)
					.thenComparingInt(entry -> entry.kind().priority())
					.thenComparingLong(Entry::sequence)
	);
	/**
	 * Lowering this evicts nothing; it only makes offers of new keys fail until size drops below
	 * it.
	 */
	private int maxPending;
	private long sequence;

	public LatestWriteWinsQueue(int maxPending) {
		setMaxPending(maxPending);
	}

	public void setMaxPending(int maxPending) {
		if (maxPending <= 0) throw new IllegalArgumentException("maxPending must be positive");
		this.maxPending = maxPending;
	}

	public OfferResult offer(K key, V value, PayloadKind kind, long chunk, long sourceGeneration,
	                         long enqueueTick, long deadlineTick, long trackingEpoch, int estimatedBytes) {
		Entry<K, V> existing = latest.get(key);
		// Replacement updates only the mutable fields, and lastUpdateTick records the newer write
		// while enqueueTick keeps the first.
		if (existing != null) {
			existing.value = value;
			existing.sourceGeneration = sourceGeneration;
			existing.lastUpdateTick = enqueueTick;
			existing.trackingEpoch = trackingEpoch;
			existing.estimatedBytes = Math.max(1, estimatedBytes);
			return OfferResult.REPLACED;
		}

		// Capacity counts distinct live keys, so replacing an existing key still succeeds when the
		// queue is full.
		if (latest.size() >= maxPending) return OfferResult.REJECTED_FULL;

		Bucket bucket = new Bucket(kind, chunk);
		Entry<K, V> entry = new Entry<>(key, value, kind, chunk, sourceGeneration, enqueueTick, enqueueTick,
				deadlineTick, trackingEpoch, Math.max(1, estimatedBytes), ++sequence, bucket);
		latest.put(key, entry);
		// A bucket is appended to rotation only when its deque is created, so one that already has
		// a deque is not added again.
		ArrayDeque<Entry<K, V>> queue = buckets.computeIfAbsent(bucket, ignored -> {
			rotation.addLast(bucket);
			return new ArrayDeque<>();
		});
		queue.addLast(entry);
		deadlines.add(entry);
		return OfferResult.ADDED;
	}

	/**
	 * Stale heap heads are dropped first so the peek sees a live entry. Example: with live
	 * deadlines 10 and 15 and now 12, the deadline-10 entry is returned and the next call returns
	 * null. The returned entry stays in its bucket deque and is later skipped there as stale.
	 */
	public Entry<K, V> pollOverdue(long now) {
		cleanupDeadlineHead();
		Entry<K, V> entry = deadlines.peek();
		if (entry == null || entry.deadlineTick > now) return null;
		deadlines.poll();
		return activateForDelivery(entry);
	}

	/**
	 * Each bucket in rotation at call time is visited at most once, and stale entries are thrown
	 * away while its first current entry is sought. Example: A[a1, a2] and B[b1] give a1, then b1,
	 * then a2; B is forgotten once emptied.
	 */
	public Entry<K, V> pollFair() {
		int attempts = rotation.size();
		while (attempts-- > 0) {
			Bucket bucket = rotation.pollFirst();
			if (bucket == null) return null;
			ArrayDeque<Entry<K, V>> queue = buckets.get(bucket);
			if (queue == null) continue;
			Entry<K, V> entry;
			do {
				entry = queue.pollFirst();
				// Clearing inBucket tells requeue that the entry must be appended to a deque
				// again.
				if (entry != null) entry.inBucket = false;
			} while (entry != null && !isCurrent(entry));
			if (queue.isEmpty()) {
				buckets.remove(bucket);
			} else {
				rotation.addLast(bucket);
			}
			if (entry != null) return activateForDelivery(entry);
		}
		return null;
	}

	/** Restores one previously polled entry if no newer state for its key displaced it. */
	public void requeue(Entry<K, V> entry) {
		// Nothing happens if the entry is still live or the key already has a newer entry; a
		// restored entry is not checked against maxPending.
		if (entry == null || entry.active || latest.containsKey(entry.key)) return;
		entry.active = true;
		latest.put(entry.key, entry);
		if (!entry.inBucket) {
			ArrayDeque<Entry<K, V>> queue = buckets.computeIfAbsent(entry.bucket, ignored -> {
				rotation.addLast(entry.bucket);
				return new ArrayDeque<>();
			});
			queue.addLast(entry);
			entry.inBucket = true;
		}
		// An entry taken by pollFair is still in the heap, so this test prevents a second heap
		// copy.
		if (!deadlines.contains(entry)) deadlines.add(entry);
	}

	/**
	 * Matches leave latest and become inactive; their deque and heap references turn stale and are
	 * skipped later.
	 */
	public int removeIf(Predicate<Entry<K, V>> predicate) {
		int removed = 0;
		Iterator<Map.Entry<K, Entry<K, V>>> iterator = latest.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<K, V> entry = iterator.next().getValue();
			if (predicate.test(entry)) {
				iterator.remove();
				entry.active = false;
				removed++;
			}
		}
		return removed;
	}

	public long oldestAge(long now) {
		long oldest = 0L;
		for (Entry<K, V> entry : latest.values()) {
			// Age counts from the first enqueue, not the last replacement, so a key rewritten
			// every tick still ages; an empty queue gives 0.
			oldest = Math.max(oldest, Math.max(0L, now - entry.enqueueTick));
		}
		return oldest;
	}

	public int size() {
		return latest.size();
	}

	public void clear() {
		for (Entry<K, V> entry : latest.values()) entry.active = false;
		latest.clear();
		buckets.clear();
		rotation.clear();
		deadlines.clear();
	}

	/**
	 * Returns null for a stale entry; otherwise it frees the key in latest, so a later offer for
	 * that key creates a new entry.
	 */
	private Entry<K, V> activateForDelivery(Entry<K, V> entry) {
		if (!isCurrent(entry)) return null;
		latest.remove(entry.key);
		entry.active = false;
		return entry;
	}

	private boolean isCurrent(Entry<K, V> entry) {
		// This fails for entries that were delivered or removed by removeIf or clear, because
		// those are inactive or no longer mapped for their key.
		return entry.active && latest.get(entry.key) == entry;
	}

	private void cleanupDeadlineHead() {
		while (!deadlines.isEmpty() && !isCurrent(deadlines.peek())) deadlines.poll();
	}

	/**
	 * Fields offer may overwrite are non-final; active and inBucket track membership in latest and
	 * in a bucket deque.
	 */
	public static final class Entry<K, V> {
		private final K key;
		private V value;
		private final PayloadKind kind;
		private final long chunk;
		private long sourceGeneration;
		private final long enqueueTick;
		private long lastUpdateTick;
		private final long deadlineTick;
		private long trackingEpoch;
		private int estimatedBytes;
		private final long sequence;
		private final Bucket bucket;
		private boolean active = true;
		private boolean inBucket = true;

		private Entry(
				K key,
				V value,
				PayloadKind kind,
				long chunk,
				long sourceGeneration,
				long enqueueTick,
				long lastUpdateTick,
				long deadlineTick,
				long trackingEpoch,
				int estimatedBytes,
				long sequence,
				Bucket bucket
		) {
			this.key = key;
			this.value = value;
			this.kind = kind;
			this.chunk = chunk;
			this.sourceGeneration = sourceGeneration;
			this.enqueueTick = enqueueTick;
			this.lastUpdateTick = lastUpdateTick;
			this.deadlineTick = deadlineTick;
			this.trackingEpoch = trackingEpoch;
			this.estimatedBytes = estimatedBytes;
			this.sequence = sequence;
			this.bucket = bucket;
		}

		public K key() { return key; }
		public V value() { return value; }
		public PayloadKind kind() { return kind; }
		public long chunk() { return chunk; }
		public long sourceGeneration() { return sourceGeneration; }
		public long enqueueTick() { return enqueueTick; }
		public long lastUpdateTick() { return lastUpdateTick; }
		public long deadlineTick() { return deadlineTick; }
		public long trackingEpoch() { return trackingEpoch; }
		public int estimatedBytes() { return estimatedBytes; }
		private long sequence() { return sequence; }
	}

	/**
	 * Record equality on kind and chunk makes separate offers with the same pair share one deque.
	 */
	private record Bucket(PayloadKind kind, long chunk) { }
}
