/*
 * Checks that PayloadCapture.capture runs its action with HookBypass active and returns the one
 * payload intercepted for the expected source. It also checks that intercept claims nothing from
 * another block entity or outside a capture. A second payload or a nested capture must throw
 * IllegalStateException and still leave the slot clean and the bypass off, so a failed capture
 * cannot leak into later ones.
 */
package com.calnonix.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnonix.core.PayloadCapture.CaptureType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

class PayloadCaptureTest {
    private final BlockEntity source = new BlockEntity(null, new BlockPos(0, 0, 0)) { };
    private final CustomPacketPayload payload = new CustomPacketPayload() { };

    @Test
    void claimsOnePayloadOfTheExpectedSourceWithTheHookBypassed() {
        // Array cells let the lambdas record results. Cell 0 is read inside a nested
        // HookBypass.run and cell 1 after it returns, which shows that the nested run does not end
        // the outer bypass.
        boolean[] bypassed = new boolean[2];
        assertSame(payload, PayloadCapture.capture(CaptureType.ORITECH, source, () -> {
            HookBypass.run(() -> bypassed[0] = HookBypass.active());
            bypassed[1] = HookBypass.active();
            assertFalse(PayloadCapture.intercept(CaptureType.ORITECH, new BlockEntity(null, null) { }, payload));
            assertTrue(PayloadCapture.intercept(CaptureType.ORITECH, source, payload));
        }));
        assertTrue(bypassed[0] && bypassed[1] && !HookBypass.active() && PayloadCapture.clean());
        assertFalse(PayloadCapture.intercept(CaptureType.ORITECH, source, payload));
        // A capture whose action intercepts nothing yields null rather than a stale payload.
        assertNull(PayloadCapture.capture(CaptureType.ORITECH, source, () -> { }));
    }

    @Test
    void aSecondPayloadOrANestedCaptureFailsAndLeavesTheSlotClean() {
        assertThrows(IllegalStateException.class, () -> PayloadCapture.capture(CaptureType.ORITECH, source, () -> {
            PayloadCapture.intercept(CaptureType.ORITECH, source, payload);
            PayloadCapture.intercept(CaptureType.ORITECH, source, payload);
        }));
        assertThrows(IllegalStateException.class, () -> PayloadCapture.capture(CaptureType.ORITECH, source,
                () -> PayloadCapture.capture(CaptureType.ORITECH, source, () -> { })));
        assertTrue(PayloadCapture.clean() && !HookBypass.active());
    }
}
