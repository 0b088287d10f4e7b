// Stand-in for Minecraft's ServerCommonPacketListenerImpl: sends through the connection it holds.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
