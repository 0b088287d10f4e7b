// Part of the stand-in server: console verbs that do what clients and world editing would on a real server.
//   join <name> <dimension> <x> <z>      a player logs in at block x, z
//   leave <name>                         the player logs out
//   move <name> <dimension> <x> <z>      the player moves, or changes dimension
//   place <dimension> <x> <z>            an Oritech machine is placed (replacing one already there)
//   remove <dimension> <x> <z>           the machine there is removed
//   channel <name> writable|unwritable   the player's Netty channel turns writable or not
//   received <name>                      what reached the player's client since the last look
//   stop                                 the server stops
package net.minecraft.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

import rearth.oritech.api.networking.NetworkManager;
import rearth.oritech.block.entity.MachineBlockEntity;

final class ServerConsole {
    private static final int BLOCK_Y = 64;

    private ServerConsole() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("join").then(name(at(ServerConsole::join))));
        dispatcher.register(Commands.literal("leave").then(name().executes(context -> {
            context.getSource().getServer().getPlayerList().remove(player(context));
            return reply(context, StringArgumentType.getString(context, "name") + " left the game");
        })));
        dispatcher.register(Commands.literal("move").then(name(at(ServerConsole::move))));
        dispatcher.register(Commands.literal("place").then(at(context -> {
            // Only a block entity is put in place, with no block under it; a machine already at
            // that spot is marked removed.
            level(context).setBlockEntity(MachineBlockEntity.TYPE.create(pos(context)));
            return reply(context, "Placed oritech:machine at " + pos(context));
        })));
        dispatcher.register(Commands.literal("remove").then(at(context -> {
            if (level(context).getBlockEntity(pos(context)) == null) throw new CommandSyntaxException("No machine there");
            level(context).removeBlockEntity(pos(context));
            return reply(context, "Removed the machine at " + pos(context));
        })));
        dispatcher.register(Commands.literal("channel").then(name()
                .then(Commands.literal("writable").executes(context -> writable(context, true)))
                .then(Commands.literal("unwritable").executes(context -> writable(context, false)))));
        dispatcher.register(Commands.literal("received").then(name().executes(ServerConsole::received)));
        dispatcher.register(Commands.literal("stop").executes(context -> {
            // Only clears the running flag; the loop sees it once this task returns, then logs the
            // players out.
            context.getSource().getServer().halt();
            return reply(context, "Stopping the server");
        }));
    }

    private static int join(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "name");
        MinecraftServer server = context.getSource().getServer();
        if (server.getPlayerList().getPlayerByName(name) != null) throw new CommandSyntaxException(name + " is already online");
        // Offline-mode ids, as a server without authentication gives them.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Unlike a real login, no PlayerLoggedInEvent or ChunkWatchEvent.Watch is posted, so mods
        // first hear of the player through later events.
        server.getPlayerList().placeNewPlayer(new ServerPlayer(new GameProfile(id, name), level(context), pos(context)),
                new EmbeddedChannel());
        return reply(context, name + " joined at " + pos(context));
    }

    /** Chunks that leave the player's view are unwatched; a change of level is then posted. */
    private static int move(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = player(context);
        ServerLevel from = player.serverLevel();
        ChunkPos old = player.chunkPosition();
        player.teleportTo(level(context), pos(context));
        // Scans the 5 by 5 chunks around the old chunk and posts UnWatch for each chunk the old
        // level no longer tracks for the player: moving within one level from chunk 0,0 to 3,0
        // unwatches columns -2 to 0 (15 chunks), and a change of level unwatches all 25. No Watch
        // event is posted for chunks that come into view.
        for (int x = old.x() - ChunkMap.VIEW_DISTANCE; x <= old.x() + ChunkMap.VIEW_DISTANCE; x++) {
            for (int z = old.z() - ChunkMap.VIEW_DISTANCE; z <= old.z() + ChunkMap.VIEW_DISTANCE; z++) {
                ChunkPos chunk = new ChunkPos(x, z);
                if (!from.getChunkSource().chunkMap.getPlayers(chunk).contains(player)) {
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, chunk, from));
                }
            }
        }
        if (from != player.serverLevel()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        return reply(context, player.getGameProfile().getName() + " moved to " + pos(context));
    }

    private static int writable(CommandContext<CommandSourceStack> context, boolean writable) throws CommandSyntaxException {
        ServerPlayer player = player(context);
        EmbeddedChannel channel = context.getSource().getServer().getPlayerList().channel(player);
        channel.unsafe().outboundBuffer().setUserDefinedWritability(1, writable);
        return reply(context, player.getGameProfile().getName() + "'s channel writable: " + channel.isWritable());
    }

    /** Reads what the client was sent: packets, bundles, and per machine and sync type the count and last progress. */
    private static int received(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = player(context);
        EmbeddedChannel channel = context.getSource().getServer().getPlayerList().channel(player);
        int packets = 0;
        int bundles = 0;
        int payloads = 0;
        Map<String, int[]> sources = new TreeMap<>();
        for (Object packet = channel.readOutbound(); packet != null; packet = channel.readOutbound()) {
            packets++;
            List<?> parts = List.of(packet);
            if (packet instanceof ClientboundBundlePacket bundle) {
                bundles++;
                parts = bundle.subPackets();
            }
            for (Object part : parts) {
                if (part instanceof ClientboundCustomPayloadPacket(NetworkManager.MessagePayload message)) {
                    payloads++;
                    int[] seen = sources.computeIfAbsent(message.blockEntityType() + " @ " + message.pos() + " "
                            + message.syncType(), ignored -> new int[2]);
                    seen[0]++;
                    // The first four bytes of each message are read as a big-endian int, and a
                    // shorter message throws.
                    seen[1] = ByteBuffer.wrap(message.message()).getInt();
                }
            }
        }
        StringBuilder text = new StringBuilder(player.getGameProfile().getName() + " received " + payloads
                + " payloads in " + packets + " packets (" + bundles + " bundles)");
        sources.forEach((source, seen) -> text.append("\n  ").append(source).append(" x").append(seen[0])
                .append(", last progress ").append(seen[1]));
        return reply(context, text.toString());
    }

    private static ArgumentBuilder<CommandSourceStack, ?> name(ArgumentBuilder<CommandSourceStack, ?> then) {
        return name().then(then);
    }

    private static ArgumentBuilder<CommandSourceStack, ?> name() {
        return Commands.argument("name", StringArgumentType.word());
    }

    private static ArgumentBuilder<CommandSourceStack, ?> at(Command<CommandSourceStack> command) {
        return Commands.argument("dimension", StringArgumentType.word())
                .then(Commands.argument("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                        .then(Commands.argument("z", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                                .executes(command)));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "name");
        ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandSyntaxException("No player named " + name + " is online");
        return player;
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String dimension = StringArgumentType.getString(context, "dimension");
        ServerLevel level = context.getSource().getServer().getLevel(Level.dimensionKey(dimension));
        if (level == null) throw new CommandSyntaxException("Unknown dimension " + dimension);
        return level;
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> context) {
        return new BlockPos(IntegerArgumentType.getInteger(context, "x"), BLOCK_Y,
                IntegerArgumentType.getInteger(context, "z"));
    }

    private static int reply(CommandContext<CommandSourceStack> context, String text) {
        context.getSource().sendSuccess(() -> Component.literal(text), false);
        return Command.SINGLE_SUCCESS;
    }
}
