/*
 * Static probes the scheduler calls: each records a hook hit in HookStatus, then asks Minecraft's
 * chunk map whether a player tracks a block's chunk, or asks the player's Netty channel whether it
 * is writable.
 */
package com.calnonix.scheduler;

import com.calnonix.metrics.HookStatus;
import com.calnonix.mixin.ChunkMapInvoker;
import com.calnonix.mixin.ConnectionAccessor;
import com.calnonix.mixin.ServerCommonPacketListenerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Reads Minecraft's chunk tracking and Netty writability through the accessor mixins. */
final class Tracking {
    private Tracking() {
    }

    static boolean chunk(ServerLevel level, ServerPlayer player, BlockPos pos) {
        HookStatus.hit("chunk-tracking");
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives,
        // so x 37 gives chunk 2 and x -1 gives chunk -1.
        return ((ChunkMapInvoker) level.getChunkSource().chunkMap)
                .calnonix$isChunkTracked(player, pos.getX() >> 4, pos.getZ() >> 4);
    }

    static boolean writable(ServerPlayer player) {
        HookStatus.hit("netty-writable");
        return ((ConnectionAccessor) ((ServerCommonPacketListenerAccessor) player.connection).calnonix$connection())
                .calnonix$channel().isWritable();
    }
}
