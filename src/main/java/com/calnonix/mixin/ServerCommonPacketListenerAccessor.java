/*
 * Mixin accessor that exposes the Connection stored in ServerCommonPacketListenerImpl's connection
 * field, from which ConnectionAccessor can reach the Netty channel.
 */
package com.calnonix.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerCommonPacketListenerAccessor {
    @Accessor("connection")
    Connection calnonix$connection();
}
