// Stand-in for Oritech's NetworkedBlockEntity: sendUpdate runs the pre-update hook, builds the message payload and
// broadcasts it, in that order.
package rearth.oritech.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public abstract class NetworkedBlockEntity extends BlockEntity {
    protected NetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos) {
        super(type, pos);
    }

    public void sendUpdate(SyncType type) {
        preNetworkUpdate(type);
        NetworkManager.sendBlockHandle(this, new NetworkManager.MessagePayload(getBlockPos(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(getType()), type, encodeSyncData(type)));
    }

    public void preNetworkUpdate(SyncType type) {
    }

    protected abstract byte[] encodeSyncData(SyncType type);
}
