package com.calnonix.core;

/** The category of a custom payload, with its channel id and delivery priority. */
public enum PayloadKind {
	/**
	 * A lower number wins among queued entries that share a deadline.
	 */
	ORITECH_TICK("oritech:generic/tick", 2),
	ORITECH_SPARSE("oritech:generic/sparse_tick", 4),
	UNMANAGED("unmanaged", 10);

	private final String channel;
	private final int priority;

	PayloadKind(String channel, int priority) {
		this.channel = channel;
		this.priority = priority;
	}

	public String channel() {
		return channel;
	}

	public int priority() {
		return priority;
	}

	public boolean managed() {
		return this != UNMANAGED;
	}
}
