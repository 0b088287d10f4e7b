/*
 * Routes NeoForge server lifecycle, tick, player and chunk-watch events to the shared scheduler
 * from CalnoNix.scheduler(), and registers the mod's commands. On start, the scheduler is armed
 * with the running server and a compatibility status and then given the loaded config. Each
 * post-tick advances it, and server stop shuts it down. Player logout, dimension change and chunk
 * unwatch each pass the player's UUID to the matching scheduler method.
 */
package com.calnonix.event;

import com.calnonix.CalnoNix;
import com.calnonix.command.CalnoNixCommands;
import com.calnonix.compat.CompatibilityStatus;
import com.calnonix.config.RuntimeConfig;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "calnonix")
public final class ServerEvents {
    private ServerEvents() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CalnoNixCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        // The config is loaded and compatibility is checked before arming. The config is applied
        // only after arm has received the server and status, and the log line reports the mode
        // from that same config.
        RuntimeConfig config = CalnoNix.configManager().load();
        CompatibilityStatus status = CalnoNix.checkCompatibility();
        CalnoNix.scheduler().arm(event.getServer(), status);
        CalnoNix.scheduler().applyConfig(config);
        CalnoNix.LOGGER.info("CalnoNix armed in {} mode: {}", config.mode(), status.oritech().shortDisplay());
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        CalnoNix.scheduler().tick(event.getServer());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        CalnoNix.scheduler().shutdown();
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pattern match skips any entity that is not a ServerPlayer, so only server-side
        // players reach the scheduler.
        if (event.getEntity() instanceof ServerPlayer player) {
            CalnoNix.scheduler().playerLoggedOut(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CalnoNix.scheduler().playerTrackingReset(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void chunkUnwatched(ChunkWatchEvent.UnWatch event) {
        // The chunk position is passed in its packed long form, together with the dimension key
        // and the player's UUID.
        CalnoNix.scheduler().playerUnwatched(
                event.getPlayer().getUUID(),
                event.getLevel().dimension(),
                event.getPos().toLong()
        );
    }
}
