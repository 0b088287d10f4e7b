// Stand-in for Minecraft's Packet, typed by the listener that handles it.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
