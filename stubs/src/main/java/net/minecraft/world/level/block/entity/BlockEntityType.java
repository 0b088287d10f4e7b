// Stand-in for Minecraft's BlockEntityType: a factory for one kind of block entity.
package net.minecraft.world.level.block.entity;

import java.util.function.Function;

import net.minecraft.core.BlockPos;

public final class BlockEntityType<T extends BlockEntity> {
    private final Function<BlockPos, T> factory;

    public BlockEntityType(Function<BlockPos, T> factory) {
        this.factory = factory;
    }

    public T create(BlockPos pos) {
        return factory.apply(pos);
    }
}
