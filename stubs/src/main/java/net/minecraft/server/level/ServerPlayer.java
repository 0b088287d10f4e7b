// Stand-in for Minecraft's ServerPlayer: a level, a block position and the connection to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private ServerLevel level;
    private BlockPos position;

    public ServerPlayer(GameProfile profile, ServerLevel level, BlockPos position) {
        super(profile);
        this.level = level;
        this.position = position;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(position);
    }

    /**
     * Sets only the level and position; no packets are sent and no events are posted.
     */
    public void teleportTo(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position;
    }
}
