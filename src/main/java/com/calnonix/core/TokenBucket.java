/*
 * Rate limiter that starts full and gains rate tokens per refill call, up to capacity; tryConsume
 * spends tokens and refund returns them.
 */
package com.calnonix.core;

public final class TokenBucket {
	private double rate;
	private double capacity;
	private double tokens;

	public TokenBucket(double rate, double capacity) {
		reconfigure(rate, capacity);
		this.tokens = capacity;
	}

	public void reconfigure(double rate, double capacity) {
		if (!Double.isFinite(rate) || !Double.isFinite(capacity) || rate < 0 || capacity < 0) {
			throw new IllegalArgumentException("Token bucket values must be finite and non-negative");
		}
		this.rate = rate;
		this.capacity = capacity;
		// Lowering capacity trims the current tokens; raising it adds none.
		this.tokens = Math.min(tokens, capacity);
	}

	public void refill() {
		tokens = Math.min(capacity, tokens + rate);
	}

	public boolean tryConsume(double amount) {
		if (amount < 0 || !Double.isFinite(amount)) return false;
		// The 1e-9 tolerance accepts requests that are short only by rounding, so 0.9999999999
		// tokens pays for 1.
		if (tokens + 1.0E-9D < amount) return false;
		tokens -= amount;
		return true;
	}

	public void refund(double amount) {
		if (amount <= 0 || !Double.isFinite(amount)) return;
		tokens = Math.min(capacity, tokens + amount);
	}

	public double available() {
		return tokens;
	}

	public double capacity() {
		return capacity;
	}
}
