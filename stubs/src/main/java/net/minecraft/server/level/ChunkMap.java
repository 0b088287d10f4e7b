// Stand-in for Minecraft's ChunkMap: a player tracks the chunks within the view distance of its own chunk.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    public static final int VIEW_DISTANCE = 2;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    private boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        ChunkPos at = player.chunkPosition();
        return player.serverLevel() == level
                && Math.abs(at.x() - chunkX) <= VIEW_DISTANCE && Math.abs(at.z() - chunkZ) <= VIEW_DISTANCE;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos) {
        return level.players().stream().filter(player -> isChunkTracked(player, pos.x(), pos.z())).toList();
    }
}
