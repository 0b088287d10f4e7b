/*
 * Injects at the head of Oritech's NetworkedBlockEntity.sendUpdate(SyncType), records an
 * oritech-source hit, and lets the scheduler decide whether the original method runs.
 */
package com.calnonix.mixin;

import com.calnonix.CalnoNix;
import com.calnonix.metrics.HookStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rearth.oritech.api.networking.NetworkedBlockEntity;
import rearth.oritech.api.networking.SyncType;

@Mixin(value = NetworkedBlockEntity.class, remap = false)
public abstract class NetworkedBlockEntityMixin {
    @Inject(
            method = "sendUpdate(Lrearth/oritech/api/networking/SyncType;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false
    )
    private void calnonix$coalesceBroadcast(SyncType syncState, CallbackInfo callback) {
        HookStatus.hit("oritech-source");
        // When handleOritech returns true, the original sendUpdate is cancelled and none of its
        // body runs. Otherwise the method continues unchanged.
        if (CalnoNix.scheduler().handleOritech((NetworkedBlockEntity) (Object) this, syncState)) {
            callback.cancel();
        }
    }
}
