/*
 * Mixin invoker that exposes ChunkMap's isChunkTracked(player, chunkX, chunkZ), so callers can ask
 * whether a player tracks a given chunk.
 */
package com.calnonix.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapInvoker {
    @Invoker("isChunkTracked")
    boolean calnonix$isChunkTracked(ServerPlayer player, int chunkX, int chunkZ);
}
