// Stand-in for Minecraft's dedicated server: an overworld and a nether, 20 ticks a second on its own thread, and
// console lines run between ticks through the command dispatcher with an operator's source.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final CommandSourceStack console;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;
    private volatile int tickCount;

    private MinecraftServer(PrintStream out) {
        console = new CommandSourceStack(this, 4, out::println);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        ServerConsole.register(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Loads the mods (once per JVM) with the game directory, then starts a server whose console replies go to out. */
    public static MinecraftServer start(Path gameDir, PrintStream out) throws Exception {
        ModLoader.loadMods(gameDir);
        MinecraftServer server = new MinecraftServer(out);
        server.serverThread.start();
        return server;
    }

    /** Runs one console line on the server thread between ticks. */
    public CompletableFuture<Void> console(String line) {
        return CompletableFuture.runAsync(() -> commands.performPrefixedCommand(console, line), tasks::add);
    }

    public void halt() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void awaitStop() throws InterruptedException {
        serverThread.join();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    private void runServer() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        long nextTick = System.nanoTime();
        while (running) {
            Runnable task;
            try {
                // Queued console tasks are taken before ticks, and nextTick only advances 50 ms
                // per tick with no catch-up limit, so after a stall every missed tick runs back to
                // back.
                task = tasks.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException exception) {
                break;
            }
            if (task != null) {
                task.run();
            } else {
                tick();
                nextTick += TICK_NANOS;
            }
        }
        // Unlike the real server, no ServerStoppingEvent is posted and nothing is saved: players
        // are logged out, then ServerStoppedEvent follows.
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    private void tick() {
        tickCount++;
        levels.values().forEach(ServerLevel::tickBlockEntities);
        // Only ServerTickEvent.Post is posted; NeoForge's server also posts ServerTickEvent.Pre
        // before each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
