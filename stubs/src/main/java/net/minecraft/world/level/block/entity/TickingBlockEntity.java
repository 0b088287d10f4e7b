// Stand-in for Minecraft's TickingBlockEntity: a block entity that the level ticks.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();
}
