/*
 * Registers the /calnonix operator commands with Brigadier and formats their replies. Every
 * subcommand reads the shared config manager, scheduler and metrics through the CalnoNix
 * accessors, so it sees the live state the scheduler works with. Read-only commands build one
 * multi-line text, send it with reply and return SINGLE_SUCCESS. clear, reset and reload change
 * that shared state. A lookup or reload that fails sends a failure message and returns 0.
 */
package com.calnonix.command;

import com.calnonix.CalnoNix;
import com.calnonix.config.RuntimeConfig;
import com.calnonix.metrics.HookStatus;
import com.calnonix.metrics.RollingTopCounter;
import com.calnonix.metrics.SyncMetrics;
import com.calnonix.scheduler.SyncScheduler;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The operator commands under /calnonix. */
public final class CalnoNixCommands {
    private static final int DEFAULT_TOP_SECONDS = 10;
    private static final int DEFAULT_TOP_LIMIT = 10;

    private CalnoNixCommands() {
    }

    /**
     * The requires check at permission level 2 covers the whole tree, so a lower-level source
     * cannot reach any subcommand. Each top variant takes one method reference that picks which
     * rolling counter of SyncMetrics to rank.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("calnonix")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("players").executes(context -> players(context.getSource())))
                .then(Commands.literal("player").then(Commands.argument("target", StringArgumentType.word())
                        .executes(context -> player(context.getSource(),
                                StringArgumentType.getString(context, "target")))))
                .then(Commands.literal("top")
                        .then(top("dimensions", SyncMetrics::dimensions))
                        .then(top("chunks", SyncMetrics::chunks))
                        .then(top("channels", SyncMetrics::channels)))
                .then(Commands.literal("reload").executes(context -> reload(context.getSource())))
                .then(Commands.literal("clear").executes(context -> {
                    // Drops queued work in the scheduler without touching the metrics; reset is
                    // the separate command for those.
                    CalnoNix.scheduler().clearPending();
                    return reply(context.getSource(), "CalnoNix pending work cleared");
                }))
                .then(Commands.literal("reset").executes(context -> {
                    CalnoNix.metrics().reset();
                    return reply(context.getSource(), "CalnoNix metrics reset");
                })));
    }

    /**
     * Builds three ways to call each top list: bare, with seconds, or with seconds and limit.
     * Brigadier rejects seconds outside 1 to 60 and limit outside 1 to 100 before the command
     * runs. Missing values default to 10, so "top chunks" means 10 seconds and 10 entries, while
     * "top chunks 60 1" asks for only the busiest chunk over 60 seconds.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> top(
            String name, Function<SyncMetrics, RollingTopCounter> counter) {
        return Commands.literal(name)
                .executes(context -> top(context.getSource(), name, counter, DEFAULT_TOP_SECONDS, DEFAULT_TOP_LIMIT))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 60))
                        .executes(context -> top(context.getSource(), name, counter,
                                IntegerArgumentType.getInteger(context, "seconds"), DEFAULT_TOP_LIMIT))
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                                .executes(context -> top(context.getSource(), name, counter,
                                        IntegerArgumentType.getInteger(context, "seconds"),
                                        IntegerArgumentType.getInteger(context, "limit")))));
    }

    private static int status(CommandSourceStack source) {
        SyncScheduler scheduler = CalnoNix.scheduler();
        SyncMetrics metrics = CalnoNix.metrics();
        // The first line shows the mode of the config in use and whether Oritech is supported,
        // with the reason shown when it is not.
        StringBuilder text = new StringBuilder("CalnoNix ").append(CalnoNix.configManager().get().mode())
                .append(" mode, ").append(CalnoNix.checkCompatibility().oritech().shortDisplay())
                .append("\npending ").append(scheduler.globalPending())
                .append(", global pressure ").append(scheduler.globalPressure())
                .append("\nhooks:");
        // Appends one entry per hook, each holding its name and its status text from the
        // HookStatus snapshot.
        HookStatus.snapshot().forEach((hook, snapshot) -> text.append(' ').append(hook).append(' ')
                .append(snapshot.display()));
        // Writes one line per payload kind. Locale.ROOT keeps the number formatting the same
        // whatever the server's locale is.
        metrics.counters().forEach((kind, counters) -> text.append(String.format(Locale.ROOT,
                "\n%s: requested %d, encoded %d, coalesced %d, sent %d, deferred %d", kind, counters.requested(),
                counters.encoded(), counters.coalesced(), counters.sent(), counters.deferred())));
        SyncMetrics.TimingSnapshot timing = metrics.timing();
        // Timings are kept in nanoseconds and divided by 1e6 for milliseconds, so 1,234,567 ns
        // prints as 1.235 ms.
        text.append(String.format(Locale.ROOT,
                "\ninvalidated %d, fail-open %d, queue-full %d\nscheduler p50 %.3f ms, p95 %.3f ms, max %.3f ms",
                metrics.invalidatedCount(), metrics.failOpenCount(), metrics.queueFullCount(),
                timing.p50Nanos() / 1e6, timing.p95Nanos() / 1e6, timing.maxNanos() / 1e6));
        return reply(source, text.toString());
    }

    private static int players(CommandSourceStack source) {
        // Prints a count header and then one describe line per snapshot; when no player has state,
        // only the header with 0 is sent.
        List<SyncScheduler.PlayerSnapshot> snapshots = CalnoNix.scheduler().playerSnapshots();
        StringBuilder text = new StringBuilder("CalnoNix players: ").append(snapshots.size());
        snapshots.forEach(snapshot -> text.append('\n').append(describe(snapshot)));
        return reply(source, text.toString());
    }

    private static int player(CommandSourceStack source, String target) {
        // The target must be the exact name of a player who is online. Two cases come back null:
        // no such player, or a player the scheduler has no snapshot for yet. The message tells
        // them apart.
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(target);
        SyncScheduler.PlayerSnapshot snapshot = player == null ? null
                : CalnoNix.scheduler().playerSnapshot(player.getUUID());
        if (snapshot == null) {
            source.sendFailure(Component.literal(player == null ? "No player named " + target + " is online"
                    : target + " has no CalnoNix state yet"));
            return 0;
        }
        return reply(source, describe(snapshot));
    }

    private static int top(CommandSourceStack source, String name, Function<SyncMetrics, RollingTopCounter> counter,
                           int seconds, int limit) {
        StringBuilder text = new StringBuilder("CalnoNix top ").append(name).append(" over ").append(seconds)
                .append(" s:");
        // The counter function picks the dimensions, chunks or channels counter; each entry prints
        // its count, two spaces, then its key.
        for (RollingTopCounter.TopEntry entry : counter.apply(CalnoNix.metrics()).top(seconds, limit)) {
            text.append('\n').append(entry.count()).append("  ").append(entry.key());
        }
        return reply(source, text.toString());
    }

    /** Reads the config file again; a bad file is reported and the config in use stays. */
    private static int reload(CommandSourceStack source) {
        RuntimeConfig config;
        try {
            // read throws before it replaces the config, so on any error the old config stays in
            // force and the scheduler is left as it was.
            config = CalnoNix.configManager().read();
        } catch (IOException | RuntimeException error) {
            source.sendFailure(Component.literal("CalnoNix config not reloaded, still in "
                    + CalnoNix.configManager().get().mode() + " mode: " + error.getMessage()));
            return 0;
        }
        // The new config reaches the scheduler only after a successful read.
        CalnoNix.scheduler().applyConfig(config);
        return reply(source, "CalnoNix config reloaded: " + config.mode() + " mode");
    }

    private static String describe(SyncScheduler.PlayerSnapshot snapshot) {
        // Packs one player's snapshot into a single line; the tests search this text for "pending
        // N," and "writable X, pressure Y".
        return String.format(Locale.ROOT,
                "%s: pending %d, oldest %d ticks, last tick %d payloads / %d bytes, writable %s, pressure %s, epoch %d",
                snapshot.name(), snapshot.pending(), snapshot.oldestAgeTicks(), snapshot.lastTickPayloads(),
                snapshot.lastTickEstimatedBytes(), snapshot.channelWritable(), snapshot.pressure(),
                snapshot.trackingEpoch());
    }

    private static int reply(CommandSourceStack source, String text) {
        // The false flag asks Minecraft not to broadcast the reply to other operators.
        // SINGLE_SUCCESS is the value Brigadier counts as one success.
        source.sendSuccess(() -> Component.literal(text), false);
        return Command.SINGLE_SUCCESS;
    }
}
