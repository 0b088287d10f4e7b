/*
 * Injects at the head of Oritech's static NetworkManager.sendBlockHandle and records an
 * oritech-capture hit. It then either captures the block entity's payload and stops the send, or
 * lets the broadcast go ahead after the scheduler has observed it.
 */
package com.calnonix.mixin;

import com.calnonix.CalnoNix;
import com.calnonix.core.PayloadCapture;
import com.calnonix.metrics.HookStatus;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rearth.oritech.api.networking.NetworkManager;

@Mixin(value = NetworkManager.class, remap = false)
public abstract class OritechNetworkManagerMixin {
    @Inject(
            method = "sendBlockHandle(Lnet/minecraft/world/level/block/entity/BlockEntity;"
                    + "Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private static void calnonix$captureOrObserve(
            BlockEntity entity,
            CustomPacketPayload payload,
            CallbackInfo callback
    ) {
        HookStatus.hit("oritech-capture");
        // If PayloadCapture.intercept returns true for an ORITECH capture, the original send is
        // cancelled. Otherwise observeOritechBroadcast sees the entity and payload first, and the
        // send then proceeds unchanged.
        if (PayloadCapture.intercept(PayloadCapture.CaptureType.ORITECH, entity, payload)) {
            callback.cancel();
        } else {
            CalnoNix.scheduler().observeOritechBroadcast(entity, payload);
        }
    }
}
