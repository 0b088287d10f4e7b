/*
 * Throttles and batches server-to-client block entity sync updates from Oritech machines,
 * deferring them into per-player queues under payload and byte budgets. handleOritech records a
 * dirty source in a coalescer and returns true. Each scheduler tick, tick() drains due sources,
 * captures one payload per source, and offers it to the queue of every player tracking that chunk.
 * It then syncs the player set, refills token buckets, recomputes pressure, and drains the queues
 * round-robin into custom payload or bundle packets. Validation, capacity or send failures fall
 * back to the original broadcast, and tick() does nothing until arm binds a server.
 */
package com.calnonix.scheduler;

import com.calnonix.compat.CompatibilityStatus;
import com.calnonix.config.ConfigManager;
import com.calnonix.config.RuntimeConfig;
import com.calnonix.core.HookBypass;
import com.calnonix.core.LatestWriteWinsQueue;
import com.calnonix.core.PayloadCapture;
import com.calnonix.core.PayloadKind;
import com.calnonix.core.PressureController;
import com.calnonix.core.PressureState;
import com.calnonix.core.SourceCoalescer;
import com.calnonix.core.SyncMode;
import com.calnonix.core.TokenBucket;
import com.calnonix.metrics.SyncMetrics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;

import rearth.oritech.api.networking.NetworkManager;
import rearth.oritech.api.networking.NetworkedBlockEntity;
import rearth.oritech.api.networking.SyncType;

public final class SyncScheduler {
    /**
     * Slot count handed to the source coalescer. It is fixed, unlike the pending-source cap, which
     * applyConfig can change.
     */
    private static final int SOURCE_WHEEL_SLOTS = 512;

    private final Logger logger;
    private final ConfigManager configManager;
    private final SyncMetrics metrics;
    private final SourceCoalescer<SourceKey, SourceRequest> sources;
    /**
     * Insertion-ordered so the list copied in drainPlayers keeps a stable order between ticks,
     * which the rotating start index relies on.
     */
    private final LinkedHashMap<UUID, PlayerState> players = new LinkedHashMap<>();
    /**
     * Per-player epoch counters are kept apart from players so a bumped epoch survives the
     * player's state being dropped and re-created; only shutdown clears them.
     */
    private final Map<UUID, Long> trackingEpochs = new HashMap<>();
    private TokenBucket globalPayloadTokens;
    private TokenBucket globalByteTokens;
    private MinecraftServer server;
    private CompatibilityStatus compatibility;
    private RuntimeConfig configured;
    /**
     * Worst per-player pressure from the latest updatePressure; handleOritech reads it to stretch
     * coalescing intervals.
     */
    private PressureState currentGlobalPressure = PressureState.NORMAL;
    /**
     * Scheduler tick counter, advanced once per accepted tick() and reset by arm; intervals,
     * deadlines and ages here are all measured in it.
     */
    private long tick;
    /**
     * Start offset for round-robin draining, bumped on each drain so no player is always served
     * first.
     */
    private int playerCursor;
    /**
     * Starting far below zero makes the first failure log at once: at tick 0, 0 - (Long.MIN_VALUE
     * >> 2) is 2^61, well over 100. Long.MIN_VALUE itself would overflow that subtraction to a
     * negative number and suppress the log.
     */
    private long lastFailureLogTick = Long.MIN_VALUE >> 2;

    public SyncScheduler(Logger logger, ConfigManager configManager, SyncMetrics metrics) {
        this.logger = logger;
        this.configManager = configManager;
        this.metrics = metrics;
        configured = configManager.get();
        // Coalescer and buckets take the config current at construction; arm reapplies the config
        // later. The byte bucket's burst is twice its per-tick rate, so 40000 bytes per tick
        // allows 80000 in one burst.
        sources = new SourceCoalescer<>(
                configured.budget().maxPendingGlobalSources(), SOURCE_WHEEL_SLOTS);
        globalPayloadTokens = new TokenBucket(
                configured.budget().globalRecipientPayloadsPerTick(),
                configured.budget().globalBurstRecipientPayloads());
        globalByteTokens = new TokenBucket(
                configured.budget().globalEstimatedBytesPerTick(),
                configured.budget().globalEstimatedBytesPerTick() * 2.0);
    }

    /**
     * tick() compares server identity, so nothing is scheduled until this runs. It resets the tick
     * counter and the log throttle, then reapplies the current config, which may also clear
     * pending work as applyConfig decides.
     */
    public void arm(MinecraftServer server, CompatibilityStatus compatibility) {
        this.server = server;
        this.compatibility = compatibility;
        tick = 0;
        lastFailureLogTick = Long.MIN_VALUE >> 2;
        applyConfig(configManager.get());
    }

    /**
     * With server null, tick() returns early for any server and level() yields null, so nothing
     * resolves until arm runs again.
     */
    public void shutdown() {
        sources.clear();
        players.values().forEach(state -> state.queue.clear());
        players.clear();
        trackingEpochs.clear();
        server = null;
        compatibility = null;
    }

    /**
     * Pushes new limits into the coalescer, both global buckets and every live player's queue and
     * buckets. Pending work is dropped whenever the new mode is not ENFORCE, and on a switch into
     * ENFORCE from another mode; only staying in ENFORCE keeps queued work.
     */
    public void applyConfig(RuntimeConfig config) {
        RuntimeConfig previous = configured;
        configured = config;
        sources.setMaxSources(config.budget().maxPendingGlobalSources());
        globalPayloadTokens.reconfigure(config.budget().globalRecipientPayloadsPerTick(), config.budget().globalBurstRecipientPayloads());
        globalByteTokens.reconfigure(config.budget().globalEstimatedBytesPerTick(), config.budget().globalEstimatedBytesPerTick() * 2.0);
        for (PlayerState state : players.values()) state.reconfigure(config);
        if (config.mode() != SyncMode.ENFORCE
                || previous.mode() != SyncMode.ENFORCE && config.mode() == SyncMode.ENFORCE) {
            clearPending();
        }
    }

    /**
     * Returns true when the update was recorded here for later delivery. Returns false to let the
     * original call go through, as the fail-open log text says. Only TICK and SPARSE_TICK updates
     * are managed, and nothing is taken while HookBypass.active() is true; the fail-open paths
     * send through HookBypass.run.
     */
    public boolean handleOritech(NetworkedBlockEntity source, SyncType syncType) {
        if (HookBypass.active()
                || syncType != SyncType.TICK && syncType != SyncType.SPARSE_TICK) return false;
        RuntimeConfig config = configured;
        if (config.mode() == SyncMode.OFF) return false;
        // The block entity at the position must be this exact object, so a stale or replaced
        // instance passes the call through instead of being keyed.
        if (!mainThread() || !(source.getLevel() instanceof ServerLevel level)
                || source.isRemoved()
                || !level.hasChunkAt(source.getBlockPos())
                || level.getBlockEntity(source.getBlockPos()) != source) {
            failOpen("Oritech source hook failed thread, level, or identity validation");
            return false;
        }
        PayloadKind kind = syncType == SyncType.TICK
                ? PayloadKind.ORITECH_TICK : PayloadKind.ORITECH_SPARSE;
        // Key is dimension, packed position, registered type id and sync type. A TICK and a
        // SPARSE_TICK from one block therefore coalesce separately, and a different block type at
        // the same spot gets a new key.
        OritechKey key = new OritechKey(level.dimension(), source.getBlockPos().asLong(),
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(source.getType()), syncType);
        // Counted before the mode check so OBSERVE still records requests; OBSERVE then returns
        // false and the original broadcast runs.
        metrics.requested(kind, level.dimension().location().toString(), key.trackingChunk());
        if (config.mode() == SyncMode.OBSERVE) return false;
        if (!supports(kind)) {
            metrics.failOpen();
            return false;
        }
        // The minimum interval is scaled by global pressure: an interval of 5 ticks becomes 10
        // under PRESSURE or RECOVERY and 20 under CRITICAL.
        var result = sources.mark(key, PosRequest.INSTANCE, tick,
                config.minimumInterval(kind) * globalIntervalMultiplier());
        // A full coalescer leaves the update untracked, so it passes through. COALESCED is only
        // counted, and the call is still treated as handled.
        if (result == SourceCoalescer.MarkResult.REJECTED_FULL) {
            queueFullFailOpen();
            return false;
        }
        if (result == SourceCoalescer.MarkResult.COALESCED) metrics.coalesced(kind);
        return true;
    }

    /**
     * In OBSERVE mode the original broadcast goes out. This counts it as one encode plus one send
     * for each player in the level for whom Tracking.chunk holds, giving figures to compare with
     * ENFORCE.
     */
    public void observeOritechBroadcast(BlockEntity source, CustomPacketPayload payload) {
        if (configured.mode() != SyncMode.OBSERVE
                || !(payload instanceof NetworkManager.MessagePayload message)
                || !(source.getLevel() instanceof ServerLevel level)) return;
        PayloadKind kind = oritechKind(message.syncType());
        if (kind == null) return;
        metrics.encoded(kind, 1);
        for (ServerPlayer player : level.players()) {
            if (Tracking.chunk(level, player, source.getBlockPos())) metrics.sent(kind);
        }
    }

    /**
     * Runs only on the armed server's own thread. Sources drain first so fresh payloads join the
     * queues. Players sync next so departed players' queues go before budgets refill and pressure
     * is measured. Draining comes last, using the refilled buckets and the just-updated writable
     * flags.
     */
    public void tick(MinecraftServer currentServer) {
        if (server != currentServer || !currentServer.isSameThread()) return;
        long started = System.nanoTime();
        tick++;
        try {
            // At most max(64, twice the global burst) sources are materialized per tick: a burst
            // of 50 allows 100, and a burst of 10 still allows 64. Each source has its own try, so
            // one failing source falls back alone and the rest still drain.
            sources.drainDue(tick, Math.max(64, configured.budget().globalBurstRecipientPayloads() * 2),
                    due -> {
                        try {
                            materialize(due);
                        } catch (Throwable error) {
                            failOpenDue(due, error);
                        }
                    });
            syncPlayerStates();
            refillBudgets();
            updatePressure();
            drainPlayers();
        } catch (Throwable throwable) {
            failOpen("Scheduler tick failed", throwable);
        } finally {
            metrics.timing(System.nanoTime() - started);
        }
    }

    /**
     * Bumps the player's epoch, starting it at 1, and empties their queue. The new epoch is stored
     * even with no live state, so a state created later starts at it. Any entry tagged with an
     * older epoch is discarded in drainPlayer.
     */
    public void playerTrackingReset(UUID playerId) {
        trackingEpochs.merge(playerId, 1L, Long::sum);
        PlayerState state = players.get(playerId);
        if (state != null) {
            state.epoch = trackingEpochs.get(playerId);
            state.queue.clear();
        }
    }

    /**
     * Bumping the epoch before removal means a state re-created for this player, by enqueue or
     * syncPlayerStates, starts above anything queued before logout.
     */
    public void playerLoggedOut(UUID playerId) {
        playerTrackingReset(playerId);
        PlayerState removed = players.remove(playerId);
        if (removed != null) removed.queue.clear();
    }

    /**
     * Drops queued deliveries for one chunk of one dimension, matched against the packed chunk
     * from OritechKey.trackingChunk. Other chunks and the coalescer are untouched.
     */
    public void playerUnwatched(UUID playerId, ResourceKey<Level> dimension, long chunk) {
        PlayerState state = players.get(playerId);
        if (state != null) {
            state.queue.removeIf(entry -> entry.value().key().dimension() == dimension
                    && entry.value().key().trackingChunk() == chunk);
        }
    }

    /**
     * Clears source marks and every player queue, but keeps player states, budgets, pressure and
     * epochs.
     */
    public void clearPending() {
        sources.clear();
        players.values().forEach(state -> state.queue.clear());
    }

    /**
     * Sums coalescer marks and every per-player queue, so a payload fanned out to several players
     * counts once per queue.
     */
    public int globalPending() {
        int pending = sources.pending();
        for (PlayerState state : players.values()) pending += state.queue.size();
        return pending;
    }

    public PressureState globalPressure() { return currentGlobalPressure; }

    /**
     * Empty before arm or after shutdown. A player no longer found online shows as <offline>, and
     * ages are measured against the current tick.
     */
    public List<PlayerSnapshot> playerSnapshots() {
        List<PlayerSnapshot> snapshots = new ArrayList<>();
        if (server == null) return snapshots;
        for (PlayerState state : players.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(state.id);
            snapshots.add(new PlayerSnapshot(state.id,
                    player == null ? "<offline>" : player.getGameProfile().getName(),
                    state.queue.size(), state.queue.oldestAge(tick),
                    state.lastTickPayloads, state.lastTickBytes, state.lastWritable,
                    state.pressure.state(), state.epoch));
        }
        return snapshots;
    }

    /**
     * Builds every snapshot and scans them, so cost grows with the player count; an unknown id
     * gives null.
     */
    public PlayerSnapshot playerSnapshot(UUID id) {
        for (PlayerSnapshot snapshot : playerSnapshots()) {
            if (snapshot.id().equals(id)) return snapshot;
        }
        return null;
    }

    private void materialize(SourceCoalescer.Due<SourceKey, SourceRequest> due) {
        materializeOritech((OritechKey) due.key(), due);
    }

    /**
     * Re-resolves the block entity from the key at drain time. A missing, unloaded, non-networked
     * or differently typed entity drops the mark instead of sending. PayloadCapture wraps the
     * source's own sendUpdate, so the payload is built once per source, however many players
     * receive it.
     */
    private void materializeOritech(
            OritechKey key, SourceCoalescer.Due<SourceKey, SourceRequest> due) {
        ServerLevel level = level(key.dimension());
        BlockEntity current = resolve(level, BlockPos.of(key.pos()));
        if (!(current instanceof NetworkedBlockEntity source)
                || !key.sourceType().equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(source.getType()))) {
            invalidate(key);
            return;
        }
        CustomPacketPayload payload = PayloadCapture.capture(PayloadCapture.CaptureType.ORITECH,
                source, () -> source.sendUpdate(key.syncType()));
        // A null capture ends here with nothing queued and nothing counted.
        if (payload == null) return;
        metrics.encoded(key.kind(), 1);
        // Byte estimate is message length plus 64 overhead, at least 64: a 300-byte message counts
        // as 364. A payload of any other type counts as a flat 256.
        int bytes = payload instanceof NetworkManager.MessagePayload message
                ? Math.max(64, message.message().length + 64) : 256;
        // The weak reference lets validForPlayer check the block entity is still the same object
        // without the queue keeping it reachable. The generation ties the delivery to this mark.
        Delivery delivery = new Delivery(key, payload, due.generation(), bytes,
                new WeakReference<>(source));
        // firstDirtyTick, not the current tick, is passed so deadlines count from when the source
        // first became dirty.
        enqueueChunkTrackers(level, source.getBlockPos(), delivery, due.firstDirtyTick());
    }

    private void enqueueChunkTrackers(ServerLevel level, BlockPos pos, Delivery delivery, long firstDirtyTick) {
        for (ServerPlayer player : level.players()) {
            if (Tracking.chunk(level, player, pos)) enqueue(player, delivery, firstDirtyTick);
        }
    }

    /**
     * Creates the player's state on first use, at the epoch stored for them. Deadline example:
     * first dirty at tick 100 with a 20-tick deadline for the kind gives 120. REPLACED counts as
     * coalesced. A full queue sends this delivery immediately, outside all token budgets.
     */
    private void enqueue(ServerPlayer player, Delivery delivery, long firstDirtyTick) {
        PlayerState state = players.computeIfAbsent(player.getUUID(),
                id -> new PlayerState(id, trackingEpochs.getOrDefault(id, 0L), configured));
        long deadline = firstDirtyTick + configured.deadline(delivery.key().kind());
        var result = state.queue.offer(delivery.key(), delivery, delivery.key().kind(),
                delivery.key().trackingChunk(), delivery.sourceGeneration(), tick, deadline,
                state.epoch, delivery.estimatedBytes());
        if (result == LatestWriteWinsQueue.OfferResult.REPLACED) {
            metrics.coalesced(delivery.key().kind());
        } else if (result == LatestWriteWinsQueue.OfferResult.REJECTED_FULL) {
            metrics.queueFull();
            metrics.failOpen();
            sendDirect(player, List.of(delivery));
        }
    }

    /**
     * Adds states for newly online players and drops states, with their queues, for anyone no
     * longer in the player list; epochs stay in trackingEpochs.
     */
    private void syncPlayerStates() {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            online.add(id);
            players.computeIfAbsent(id,
                    ignored -> new PlayerState(id, trackingEpochs.getOrDefault(id, 0L), configured));
        }
        Iterator<Map.Entry<UUID, PlayerState>> iterator = players.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            if (!online.contains(entry.getKey())) {
                entry.getValue().queue.clear();
                iterator.remove();
            }
        }
    }

    /**
     * Last-tick counters reset here, so snapshots show only what the following drain sends.
     */
    private void refillBudgets() {
        globalPayloadTokens.refill();
        globalByteTokens.refill();
        for (PlayerState state : players.values()) {
            state.payloadTokens.refill();
            state.byteTokens.refill();
            state.lastTickPayloads = 0;
            state.lastTickBytes = 0;
        }
    }

    /**
     * Feeds each player's writability and queue length to their PressureController and keeps the
     * worst result as global pressure, ranked NORMAL < RECOVERY < PRESSURE < CRITICAL. A player
     * not found online counts as not writable. State changes are logged with the pending count.
     */
    private void updatePressure() {
        PressureState global = PressureState.NORMAL;
        for (PlayerState state : players.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(state.id);
            boolean writable = player != null && Tracking.writable(player);
            PressureState previous = state.pressure.state();
            PressureState current = state.pressure.update(writable, state.queue.size(), configured.pressure());
            state.lastWritable = writable;
            if (previous != current) {
                logger.warn("CalnoNix player {} pressure {} -> {} (pending={}, writable={})",
                        player == null ? state.id : player.getGameProfile().getName(),
                        previous, current, state.queue.size(), writable);
            }
            if (pressureRank(current) > pressureRank(global)) global = current;
        }
        currentGlobalPressure = global;
    }

    /**
     * Copies states to a list and starts at a rotating offset: with 3 players and cursor 7, start
     * is 1 and the order is 1, 2, 0. floorMod keeps the start non-negative after the int cursor
     * wraps. The loop stops for everyone once either global bucket drops below one token.
     */
    private void drainPlayers() {
        if (players.isEmpty()) return;
        List<PlayerState> states = new ArrayList<>(players.values());
        int size = states.size();
        int start = Math.floorMod(playerCursor++, size);
        for (int offset = 0; offset < size; offset++) {
            if (globalPayloadTokens.available() < 1.0 || globalByteTokens.available() < 1.0) break;
            PlayerState state = states.get((start + offset) % size);
            ServerPlayer player = server.getPlayerList().getPlayer(state.id);
            if (player == null || !state.lastWritable || state.queue.size() == 0) continue;
            drainPlayer(player, state);
        }
    }

    /**
     * available is the floor of the smallest of the player's payload tokens, the global payload
     * tokens and the per-player limit: 7.6, 12.0 and 10 give 7.
     */
    private void drainPlayer(ServerPlayer player, PlayerState state) {
        int configuredLimit = configured.budget().perPlayerPayloadsPerTick();
        int available = (int) Math.floor(Math.min(Math.min(
                state.payloadTokens.available(), globalPayloadTokens.available()), configuredLimit));
        if (available <= 0) return;
        // Reserve a conservative fraction for overdue work while still allowing
        // fair play when no managed payload has passed its deadline.
        int overdueReserve = Math.max(1, available / 4);
        int overdueUsed = 0;
        // Caps loop passes, since invalid or CRITICAL-deferred entries use a pass without filling
        // the batch. A queue of 3 with 10 available gets min(14, 80) = 14 passes.
        int attempts = Math.min(state.queue.size() * 2 + 8, available * 8);
        List<Delivery> batch = new ArrayList<>(Math.min(available, configured.budget().maxPayloadsPerBundle()));

        // The batch is also capped by maxPayloadsPerBundle, so one send never bundles more than
        // that.
        while (attempts-- > 0 && batch.size() < available
                && batch.size() < configured.budget().maxPayloadsPerBundle()
                && state.payloadTokens.available() >= 1.0
                && globalPayloadTokens.available() >= 1.0) {
            LatestWriteWinsQueue.Entry<SourceKey, Delivery> entry;
            if (overdueUsed < overdueReserve) {
                entry = state.queue.pollOverdue(tick);
                if (entry != null) {
                    overdueUsed++;
                } else {
                    // Once no overdue entry is left, the reserve is marked spent so later passes
                    // go straight to fair polling.
                    overdueUsed = overdueReserve;
                    entry = state.queue.pollFair();
                }
            } else {
                entry = state.queue.pollFair();
            }
            if (entry == null) break;
            Delivery delivery = entry.value();
            // An entry is dropped without requeueing, and counted as invalidated, if it is from an
            // older epoch or its source changed, was replaced or left the player's view.
            if (entry.trackingEpoch() != state.epoch || !validForPlayer(player, delivery)) {
                metrics.invalidated();
                continue;
            }
            // Under CRITICAL pressure only kinds with priority 2 or lower go out. Others return to
            // the queue while the loop keeps looking.
            if (state.pressure.state() == PressureState.CRITICAL
                    && delivery.key().kind().priority() > 2) {
                metrics.deferred(delivery.key().kind());
                state.queue.requeue(entry);
                continue;
            }
            int bytes = entry.estimatedBytes();
            // A byte shortfall ends this player's batch, because buckets refill only in the next
            // tick's refillBudgets; the entry is requeued first.
            if (state.byteTokens.available() < bytes || globalByteTokens.available() < bytes) {
                metrics.deferred(delivery.key().kind());
                state.queue.requeue(entry);
                break;
            }
            // If the all-or-nothing charge still fails, the entry is requeued and the batch stops
            // as above.
            if (!consumeBudgets(state, bytes)) {
                metrics.deferred(delivery.key().kind());
                state.queue.requeue(entry);
                break;
            }
            batch.add(delivery);
            state.lastTickPayloads++;
            state.lastTickBytes += bytes;
        }
        // Whatever was collected goes out in one send, even when the loop stopped early.
        if (!batch.isEmpty()) sendDirect(player, batch);
    }

    /**
     * Takes one payload token and the byte cost from the player and global buckets, in that order.
     * If any step fails, the ones already taken are refunded, so the four buckets change together
     * or not at all.
     */
    private boolean consumeBudgets(PlayerState state, int bytes) {
        if (state.payloadTokens.tryConsume(1.0)) {
            if (globalPayloadTokens.tryConsume(1.0)) {
                if (state.byteTokens.tryConsume(bytes)) {
                    if (globalByteTokens.tryConsume(bytes)) return true;
                    state.payloadTokens.refund(1.0);
                    globalPayloadTokens.refund(1.0);
                    state.byteTokens.refund(bytes);
                    return false;
                }
                state.payloadTokens.refund(1.0);
                globalPayloadTokens.refund(1.0);
                return false;
            }
            state.payloadTokens.refund(1.0);
        }
        return false;
    }

    /**
     * One delivery goes as a plain custom payload packet, several as one bundle packet. Sent
     * counts are recorded only after the send call returns.
     */
    private void sendDirect(ServerPlayer player, List<Delivery> deliveries) {
        try {
            List<Packet<? super ClientGamePacketListener>> packets =
                    new ArrayList<>(deliveries.size());
            for (Delivery delivery : deliveries) packets.add(new ClientboundCustomPayloadPacket(delivery.payload()));
            if (packets.size() == 1) player.connection.send(packets.getFirst());
            else player.connection.send(new ClientboundBundlePacket(packets));
            for (Delivery delivery : deliveries) metrics.sent(delivery.key().kind());
        } catch (Throwable throwable) {
            metrics.failOpen();
            failOpen("Managed payload send failed for " + player.getGameProfile().getName(), throwable);
            for (Delivery delivery : deliveries) {
                OritechKey key = (OritechKey) delivery.key();
                try {
                    if (resolve(level(key.dimension()), BlockPos.of(key.pos())) instanceof NetworkedBlockEntity source) {
                        HookBypass.run(() -> source.sendUpdate(key.syncType()));
                    }
                } catch (Throwable secondary) {
                    failOpen("Original fail-open broadcast also failed", secondary);
                }
            }
        }
    }

    /**
     * Valid only if the coalescer still reports the generation captured with the payload, the
     * block entity at the position is the very object that produced it, and the player still
     * tracks that chunk. current != null matters because a cleared weak reference also returns
     * null.
     */
    private boolean validForPlayer(ServerPlayer player, Delivery delivery) {
        if (sources.generation(delivery.key()) != delivery.sourceGeneration()) return false;
        OritechKey key = (OritechKey) delivery.key();
        ServerLevel level = level(key.dimension());
        BlockEntity current = resolve(level, BlockPos.of(key.pos()));
        return current != null && delivery.sourceIdentity().get() == current
                && Tracking.chunk(level, player, BlockPos.of(key.pos()));
    }

    /**
     * Counts the failure once, logs through the throttle, then runs the original broadcast for the
     * due source if its block entity resolves.
     */
    private void failOpenDue(SourceCoalescer.Due<SourceKey, SourceRequest> due, Throwable throwable) {
        metrics.failOpen();
        failOpen("Materialization failed; invoking the original broadcast", throwable);
        try {
            OritechKey key = (OritechKey) due.key();
            BlockEntity entity = resolve(level(key.dimension()), BlockPos.of(key.pos()));
            if (entity instanceof NetworkedBlockEntity source) {
                HookBypass.run(() -> source.sendUpdate(key.syncType()));
            }
        } catch (Throwable secondary) {
            failOpen("Original fail-open broadcast also failed", secondary);
        }
    }

    /**
     * False while compatibility is null, that is before arm and after shutdown.
     */
    private boolean supports(PayloadKind kind) {
        if (compatibility == null) return false;
        return kind != PayloadKind.UNMANAGED && compatibility.oritech().supported();
    }

    /**
     * Used when the block entity at a key's position is gone or of another registered type.
     */
    private void invalidate(SourceKey key) {
        sources.remove(key);
        metrics.invalidated();
    }

    /**
     * Null when unarmed or when the server has no level for the dimension; resolve passes that on
     * as null.
     */
    private ServerLevel level(ResourceKey<Level> dimension) {
        return server == null ? null : server.getLevel(dimension);
    }

    /**
     * Null for a null level, or when hasChunkAt reports the position's chunk absent, before
     * getBlockEntity is asked.
     */
    private static BlockEntity resolve(ServerLevel level, BlockPos pos) {
        return level == null || !level.hasChunkAt(pos) ? null : level.getBlockEntity(pos);
    }

    /**
     * RECOVERY stretches intervals as much as PRESSURE does.
     */
    private int globalIntervalMultiplier() {
        return switch (currentGlobalPressure) {
            case NORMAL -> 1;
            case RECOVERY, PRESSURE -> 2;
            case CRITICAL -> 4;
        };
    }

    /**
     * Requiring a server makes hooks arriving before arm or after shutdown fail validation and
     * pass through.
     */
    private boolean mainThread() {
        return server != null && server.isSameThread();
    }

    private void queueFullFailOpen() {
        metrics.queueFull();
        failOpen("A bounded CalnoNix queue reached its configured limit");
    }

    /**
     * This overload counts a fail-open metric, but the two-argument one only logs, so its other
     * callers count separately.
     */
    private void failOpen(String message) {
        metrics.failOpen();
        failOpen(message, null);
    }

    /**
     * Logs at most once per 100 ticks. After a log at tick 500, failures through tick 599 are
     * silent and tick 600 logs again. Metrics are counted by callers even when the log is
     * suppressed.
     */
    private void failOpen(String message, Throwable throwable) {
        if (tick - lastFailureLogTick < 100) return;
        lastFailureLogTick = tick;
        if (throwable == null) logger.warn("{}; passing the original call through", message);
        else logger.warn("{}; passing the original call through", message, throwable);
    }

    /**
     * Same mapping as handleOritech, but other sync types give null so observeOritechBroadcast can
     * ignore them.
     */
    private static PayloadKind oritechKind(SyncType type) {
        if (type == SyncType.TICK) return PayloadKind.ORITECH_TICK;
        if (type == SyncType.SPARSE_TICK) return PayloadKind.ORITECH_SPARSE;
        return null;
    }

    /**
     * Numeric order used only to pick the worst per-player pressure.
     */
    private static int pressureRank(PressureState state) {
        return switch (state) {
            case NORMAL -> 0;
            case RECOVERY -> 1;
            case PRESSURE -> 2;
            case CRITICAL -> 3;
        };
    }

    /**
     * OritechKey is the only permitted type, so the casts in materialize, validForPlayer,
     * sendDirect and failOpenDue always succeed.
     */
    private sealed interface SourceKey
            permits OritechKey {
        ResourceKey<Level> dimension();
        PayloadKind kind();
        long trackingChunk();
    }

    private record OritechKey(
            ResourceKey<Level> dimension,
            long pos,
            ResourceLocation sourceType,
            SyncType syncType
    ) implements SourceKey {
        /**
         * Any sync type other than TICK maps to sparse; handleOritech only creates keys for TICK
         * and SPARSE_TICK.
         */
        @Override public PayloadKind kind() {
            return syncType == SyncType.TICK ? PayloadKind.ORITECH_TICK : PayloadKind.ORITECH_SPARSE;
        }
        /**
         * Packs the chunk containing the block. playerUnwatched compares against this value, and
         * metrics receive it.
         */
        @Override public long trackingChunk() { return new ChunkPos(BlockPos.of(pos)).toLong(); }
    }

    private sealed interface SourceRequest
            permits PosRequest {}
    /**
     * The single request value stored with each mark; everything materialize needs comes from the
     * key.
     */
    private enum PosRequest implements SourceRequest { INSTANCE }

    /**
     * One captured payload whose single instance is offered to every tracking player's queue. It
     * carries the generation and identity for validity and the byte estimate for budgets.
     */
    private record Delivery(
            SourceKey key,
            CustomPacketPayload payload,
            long sourceGeneration,
            int estimatedBytes,
            WeakReference<?> sourceIdentity
    ) {}

    /**
     * Per-player queue, pressure controller and buckets. Created on first need, and rebuilt at the
     * epoch held in trackingEpochs after removal.
     */
    private static final class PlayerState {
        private final UUID id;
        private final LatestWriteWinsQueue<SourceKey, Delivery> queue;
        private final PressureController pressure = new PressureController();
        private final TokenBucket payloadTokens;
        private final TokenBucket byteTokens;
        private long epoch;
        /**
         * Overwritten by updatePressure before each drain, so the initial true only appears in
         * snapshots taken before a tick has run.
         */
        private boolean lastWritable = true;
        private int lastTickPayloads;
        private int lastTickBytes;

        /**
         * The byte bucket's burst is twice its per-tick rate, as with the global one.
         */
        private PlayerState(UUID id, long epoch, RuntimeConfig config) {
            this.id = id;
            this.epoch = epoch;
            this.queue = new LatestWriteWinsQueue<>(config.budget().maxPendingPerPlayer());
            this.payloadTokens = new TokenBucket(
                    config.budget().perPlayerPayloadsPerTick(),
                    config.budget().perPlayerBurstPayloads());
            this.byteTokens = new TokenBucket(
                    config.budget().perPlayerEstimatedBytesPerTick(),
                    config.budget().perPlayerEstimatedBytesPerTick() * 2.0);
        }

        /**
         * Changes limits in place, keeping queued entries, epoch and pressure.
         */
        private void reconfigure(RuntimeConfig config) {
            queue.setMaxPending(config.budget().maxPendingPerPlayer());
            payloadTokens.reconfigure(config.budget().perPlayerPayloadsPerTick(),
                    config.budget().perPlayerBurstPayloads());
            byteTokens.reconfigure(config.budget().perPlayerEstimatedBytesPerTick(),
                    config.budget().perPlayerEstimatedBytesPerTick() * 2.0);
        }
    }

    /**
     * Copy of one player's scheduling state at snapshot time; oldestAgeTicks is in scheduler
     * ticks.
     */
    public record PlayerSnapshot(UUID id, String name, int pending, long oldestAgeTicks,
                                 int lastTickPayloads, int lastTickEstimatedBytes,
                                 boolean channelWritable, PressureState pressure,
                                 long trackingEpoch) {}
}
