// Stand-in for Minecraft's Connection: packets go to the client over a real Netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public void send(Packet<?> packet) {
        channel.writeAndFlush(packet);
    }
}
