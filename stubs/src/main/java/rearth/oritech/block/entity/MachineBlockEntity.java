// Stand-in for an Oritech machine: its progress changes every tick; it syncs TICK every tick and SPARSE_TICK every
// 20 ticks, and its message carries the progress.
package rearth.oritech.block.entity;

import java.nio.ByteBuffer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import rearth.oritech.api.networking.NetworkedBlockEntity;
import rearth.oritech.api.networking.SyncType;

public class MachineBlockEntity extends NetworkedBlockEntity implements TickingBlockEntity {
    public static final BlockEntityType<MachineBlockEntity> TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.parse("oritech:machine"), new BlockEntityType<>(MachineBlockEntity::new));
    private static final int SPARSE_PERIOD = 20;

    private int progress;

    public MachineBlockEntity(BlockPos pos) {
        super(TYPE, pos);
    }

    @Override
    public void tick() {
        progress++;
        sendUpdate(SyncType.TICK);
        if (progress % SPARSE_PERIOD == 0) sendUpdate(SyncType.SPARSE_TICK);
    }

    @Override
    protected byte[] encodeSyncData(SyncType type) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(progress).array();
    }
}
