// Stand-in for Minecraft's PlayerList: the online players, each with the Netty channel of its client.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, EmbeddedChannel> channels = new HashMap<>();

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.values().stream()
                .filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /**
     * Unlike NeoForge's placeNewPlayer, this posts no PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player, EmbeddedChannel channel) {
        player.connection = new ServerGamePacketListenerImpl(new Connection(channel));
        players.put(player.getUUID(), player);
        channels.put(player.getUUID(), channel);
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player.getUUID());
        // For a player not in the list, channels.remove gives null and close throws.
        channels.remove(player.getUUID()).close();
    }

    /** The server end of the player's connection; what was sent to the client is read from it. */
    public EmbeddedChannel channel(ServerPlayer player) {
        return channels.get(player.getUUID());
    }
}
