/*
 * Runs an encoder inside a thread-local context so that the payload it emits for the expected
 * block entity is handed back to the caller. capture opens the scope through CaptureSlot and runs
 * the encoder through HookBypass. intercept claims a payload only when the active context's type
 * matches and its source is the same instance; in every other case it returns false.
 */
package com.calnonix.core;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A scoped capture for reading the payload produced by an encoder. */
public final class PayloadCapture {
	public enum CaptureType { ORITECH }

	private static final class Context {
		private final CaptureType type;
		private final BlockEntity expectedSource;
		private CustomPacketPayload payload;

		private Context(CaptureType type, BlockEntity expectedSource) {
			this.type = type;
			this.expectedSource = expectedSource;
		}
	}

	private static final CaptureSlot<Context> CURRENT = new CaptureSlot<>();

	private PayloadCapture() { }

	public static CustomPacketPayload capture(CaptureType type, BlockEntity expectedSource, Runnable encoder) {
		Context context = new Context(type, expectedSource);
		return CURRENT.with(context, () -> {
			HookBypass.run(encoder);
			// Null when the encoder produced no matching payload.
			return context.payload;
		});
	}

	public static boolean intercept(CaptureType type, BlockEntity source, CustomPacketPayload payload) {
		Context context = CURRENT.get();
		if (context == null || context.type != type || context.expectedSource != source) return false;
		// A second matching payload in one capture throws rather than overwriting the first.
		if (context.payload != null) throw new IllegalStateException("Capture produced more than one payload");
		context.payload = payload;
		return true;
	}

	public static boolean clean() {
		return CURRENT.clean();
	}
}
