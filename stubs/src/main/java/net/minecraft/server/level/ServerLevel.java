// Stand-in for Minecraft's ServerLevel: ticks its block entities; its players are the server's players standing in it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(new ChunkMap(this));

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public List<ServerPlayer> players() {
        // Unlike the real level, which keeps its own player list, this filters the server's
        // players on every call.
        return server.getPlayerList().getPlayers().stream().filter(player -> player.serverLevel() == this).toList();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            if (!entity.isRemoved() && entity instanceof TickingBlockEntity ticking) ticking.tick();
        }
    }
}
