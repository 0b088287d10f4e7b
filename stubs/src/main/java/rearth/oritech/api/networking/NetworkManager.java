// Stand-in for Oritech's NetworkManager: a block entity's sync message goes to every player tracking its chunk.
package rearth.oritech.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NetworkManager {
    private NetworkManager() {
    }

    public static void sendBlockHandle(BlockEntity entity, CustomPacketPayload payload) {
        if (!(entity.getLevel() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(new ChunkPos(entity.getBlockPos()))) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload));
        }
    }

    public record MessagePayload(BlockPos pos, ResourceLocation blockEntityType, SyncType syncType, byte[] message)
            implements CustomPacketPayload {
    }
}
