// Stand-in for Minecraft's ClientGamePacketListener: it extends the common listener, so common packets fit a bundle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
