// Stand-in for Minecraft's Level: a dimension key and the block entities placed in it. Every chunk counts as loaded.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class Level {
    private static final ResourceLocation DIMENSION = ResourceLocation.parse("dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, ResourceLocation.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.create(DIMENSION, ResourceLocation.parse(id));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** A block entity already at that position is removed and replaced. */
    public void setBlockEntity(BlockEntity entity) {
        removeBlockEntity(entity.getBlockPos());
        entity.setLevel(this);
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        // Flagging it lets a tick pass that already holds the entity skip it.
        if (removed != null) removed.setRemoved();
    }
}
