// Stand-in for Minecraft's ClientboundBundlePacket: several packets that the client handles together.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public final class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        // Copies the packets, where Minecraft's bundle keeps the given Iterable.
        packets.forEach(this.packets::add);
    }

    public List<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }
}
